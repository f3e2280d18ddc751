/*
 * Low-battery panel that inflates its own layout, needs no extra setup, and lets the owner attach
 * the dismiss action to its btDismiss button.
 */
package com.brirotro.cardiacscout.app.topview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import com.brirotro.cardiacscout.R as AppIds
import com.brirotro.cardiacscout.R
import java.util.HashMap

class BatteryView : BaseTopView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
            attrs,
            defStyleAttr)

    override val layoutId: Int get() = R.layout.layout_top_view_battery

    override fun setupView() {
    }

    fun setDismissOnClickListener(l: View.OnClickListener) {
        // Precondition: the layout must contain a Button with id btDismiss, otherwise this cast
        // throws.
        val btDismiss = findCachedView(AppIds.id.btDismiss) as Button
        btDismiss.setOnClickListener(l)
    }

    /**
     * This map, not the base one, backs lookups in this class; its initializer runs after the base
     * constructor, so it starts null and is built on first lookup.
     */
    private var viewCache41: HashMap<Int, View>? = null

    override fun findCachedView(id: Int): View? {
        if (viewCache41 == null) {
            viewCache41 = HashMap()
        }
        var view = viewCache41!!.get(id)
        if (view == null) {
            view = findViewById<View>(id)
            viewCache41!!.put(id, view)
        }
        return view
    }

    override fun clearViews() {
        if (viewCache41 != null) {
            viewCache41!!.clear()
        }
    }
}
