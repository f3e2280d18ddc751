/*
 * Event-detection panel that shows a running count of detected events in tvMessage, formatted
 * through the top_view_event_message string resource, and exposes dismiss and view buttons to the
 * owner. The count lives only in eventCount; incrementCount, reset and setCount each change it and
 * then rewrite the text, so after any of them the label matches the field.
 */
package com.brirotro.cardiacscout.app.topview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.brirotro.cardiacscout.R as AppIds
import com.brirotro.cardiacscout.R
import java.util.HashMap

class EventDetectionView : BaseTopView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
            attrs,
            defStyleAttr)

    /**
     * Not persisted: a new instance starts at 0 until setCount or incrementCount is called.
     */
    private var eventCount = 0

    override val layoutId: Int get() = R.layout.layout_top_view_event_detection

    override fun setupView() {
    }

    fun incrementCount() {
        // For example, a count of 2 becomes 3 and the text is formatted with "3"; being an Int, it
        // wraps past Int.MAX_VALUE.
        eventCount++
        val tvMessage = findCachedView(AppIds.id.tvMessage) as TextView
        tvMessage.text = context.getString(R.string.top_view_event_message,
                eventCount.toString())
    }

    fun reset() {
        eventCount = 0
        val tvMessage = findCachedView(AppIds.id.tvMessage) as TextView
        tvMessage.text = context.getString(R.string.top_view_event_message,
                eventCount.toString())
    }

    /**
     * Takes any Int, zero or negative included, without a check; TopFatherView.setEventCount hides
     * the panel when it passes 0 or less.
     */
    fun setCount(count: Int) {
        eventCount = count
        val tvMessage = findCachedView(AppIds.id.tvMessage) as TextView
        tvMessage.text = context.getString(R.string.top_view_event_message,
                count.toString())
    }

    fun setDismissOnClickListener(l: View.OnClickListener) {
        val btDismiss = findCachedView(AppIds.id.btDismiss) as Button
        btDismiss.setOnClickListener(l)
    }

    fun setViewOnClickListener(l: View.OnClickListener) {
        val btView = findCachedView(AppIds.id.btView) as Button
        btView.setOnClickListener(l)
    }

    private var viewCache44: HashMap<Int, View>? = null

    override fun findCachedView(id: Int): View? {
        if (viewCache44 == null) {
            viewCache44 = HashMap()
        }
        var view = viewCache44!!.get(id)
        if (view == null) {
            view = findViewById<View>(id)
            viewCache44!!.put(id, view)
        }
        return view
    }

    override fun clearViews() {
        if (viewCache44 != null) {
            viewCache44!!.clear()
        }
    }
}
