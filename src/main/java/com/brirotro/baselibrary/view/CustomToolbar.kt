/*
 * Replaces the toolbar's built-in title with a single-line centered text view and manages a back
 * navigation icon. The three-argument constructor reads styled attributes for title color, title
 * text, back icon and back visibility. It passes any title through the overridden setTitle, which
 * creates the text view on first use, attaches it centered through addCenteredView, and detaches
 * it when the title is empty. titleColor is shared state: it is applied when the view is created
 * and again by setTitleTextColor.
 */
package com.brirotro.baselibrary.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v7.app.ActionBar
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.brirotro.baselibrary.R

class CustomToolbar : Toolbar {
    @ColorInt
    var titleColor = Color.BLACK
    var titleText: CharSequence?=null
    private var titleView: AppCompatTextView? = null
    private var backIcon: Drawable? = null
    /**
     * Captures the context at construction; the icon lookups in setBackIcon and setShowBack use
     * it.
     */
    val toolbarContext=getContext()
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        0
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CustomToolbar)
        titleColor = a.getColor(R.styleable.CustomToolbar_ct_title_color, Color.BLACK)
        val tile = a.getText(R.styleable.CustomToolbar_ct_title)
        if (tile != null) {
            title = tile
        }
        backIcon = a.getDrawable(R.styleable.CustomToolbar_ct_icon_back)
        // Defaults to true, so the back icon is shown unless the attribute turns it off.
        val showBack=a.getBoolean(R.styleable.CustomToolbar_ct_showback,true)
        setShowBack(showBack)
        // Releases the TypedArray after every attribute has been read.
        a.recycle()

    }
    // Adds the view horizontally centered in the toolbar
    private fun addCenteredView(view: View) {
        // Normalizes the params: a null value gets defaults, a foreign type is converted, and
        // Toolbar params are reused, so setting gravity never fails on a wrong type.
        var lp = view.layoutParams
        lp = if (lp == null) {
            generateDefaultLayoutParams()
        } else if (!checkLayoutParams(lp)) {
            generateLayoutParams(lp)
        } else {
            lp as LayoutParams
        }
        (lp as LayoutParams).gravity = Gravity.CENTER
        addView(view, lp)
    }

    /**
     * Stores the icon and shows it at once, even if back was hidden earlier.
     */
    fun setBackIcon(@DrawableRes resId: Int){
        backIcon=AppCompatResources.getDrawable(toolbarContext,resId)
        navigationIcon=backIcon
    }
    /**
     * When showing, falls back to R.drawable.back if no icon was set. Hiding clears only the
     * navigation icon and keeps backIcon for a later show.
     */
    fun setShowBack(isShow: Boolean) {
        if (isShow) {
            if (null == backIcon){
                backIcon=AppCompatResources.getDrawable(toolbarContext,R.drawable.back)
            }
                setNavigationIcon(backIcon)
        } else {
            navigationIcon=null
        }
    }

    /**
     * Resolves the string and routes it through the CharSequence overload, so the centered view is
     * used.
     */
    override fun setTitle(@StringRes resId: Int) {
        title = resources.getString(resId)
    }

    /**
     * Does not call super; the color is stored so a title view created later also gets it.
     */
    override fun setTitleTextColor(@ColorInt color: Int) {
        titleColor =color
        if(null!=titleView)
        titleView?.setTextColor(color)
    }
    /**
     * Toolbar and ActionBar params keep their gravity, and margin params keep their margins, when
     * converted.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        return when (p){
            is LayoutParams -> LayoutParams(p)
            is ActionBar.LayoutParams -> LayoutParams(p)
            is ViewGroup.MarginLayoutParams -> LayoutParams(p as ViewGroup.MarginLayoutParams)
            else->LayoutParams(p)
        }
    }


    /**
     * Does not call super, so the toolbar never draws its own title.
     */
    override fun setTitle(title: CharSequence) {
        if (!TextUtils.isEmpty(title)) {
            if (titleView == null) {
                val newTitleView = AppCompatTextView(context)
                newTitleView.setSingleLine()
                newTitleView.ellipsize  = TextUtils.TruncateAt.END
                newTitleView.gravity = Gravity.CENTER
                newTitleView.setTextColor(titleColor)
                newTitleView.textSize=20f
                titleView = newTitleView
            }
            // An index below zero means the view is not attached yet, so it is added only once.
            if (titleView?.let { indexOfChild(it) }!! < 0) {
                addCenteredView(titleView!!)
            }
        } else if (titleView != null) {
            // An empty title detaches the view but keeps it for reuse.
            removeView(titleView)

        }
            // Runs on both paths, so titleText always holds the last title given, even an empty
            // one.
            titleView?.text=title
            titleText = title
    }

}
