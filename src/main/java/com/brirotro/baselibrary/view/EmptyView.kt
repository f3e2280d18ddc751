/*
 * A vertical LinearLayout holding one centred TextView built in code; the text can be set from a
 * string resource or any text and read back.
 */
package com.brirotro.baselibrary.view

import android.content.Context
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Placeholder shown in place of an empty list: one centred line of text.
 */
class EmptyView : LinearLayout {

    private val textView: TextView

    /**
     * Delegates with null attributes, so both constructors run the same setup.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        textView = TextView(context)
        textView.gravity = Gravity.CENTER
        // Padding is 16 dp turned into pixels: on a density of 2 that is 32 px per side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        textView.setPadding(padding, padding, padding, padding)
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setEmptyText(@StringRes resId: Int) {
        textView.setText(resId)
    }

    fun setEmptyText(text: CharSequence) {
        textView.text = text
    }

    fun getEmptyText(): CharSequence = textView.text
}
