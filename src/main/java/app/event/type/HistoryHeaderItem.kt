package app.event.type

import android.view.View
import android.widget.TextView
import com.brirotro.cardiacscout.R as AppIds
import com.brirotro.cardiacscout.R
import d.a.b.c_2
import d.a.b.h.d_2
import d.a.b.h.h_2

/**
 * Header row for the history list, holding a label text and a start value.
 */
class HistoryHeaderItem(val text: String, val start: Long) : d_2<HistoryHeaderItem.HistoryHeaderViewHolder>() {

    init {
        b(false)
        c(false)
        e(false)
        d(false)
    }

    /**
     * The hash uses text only, but equals is identity. Two headers with the same text hash alike
     * yet stay distinct.
     */
    override fun hashCode(): Int = this.text.hashCode()

    override fun d(): Int = R.layout.item_history_header

    override fun a(view: View, adapter: c_2<h_2<*>>): HistoryHeaderViewHolder = HistoryHeaderViewHolder(view, adapter)

    override fun a(adapter: c_2<h_2<*>>, holder: HistoryHeaderViewHolder, position: Int, payloads: List<Any>) {
        val context = holder.itemView.context
        holder.itemView.findViewById<TextView>(AppIds.tv).text = text
    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    inner class HistoryHeaderViewHolder(view: View, adapter: c_2<*>) : d.a.c.d_2(view, adapter)
}
