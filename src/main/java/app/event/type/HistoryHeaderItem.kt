/*
 * Section header for the history list: shows its text in item_history_header and cannot be
 * selected, dragged or swiped. Equality is by identity, so each header object is its own section
 * even when two share the same text. start is kept on the item but not read in this file.
 */
package app.event.type

import android.view.View
import android.widget.TextView
import com.brirotro.cardiacscout.R.id as AppIds
import com.brirotro.cardiacscout.R
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractHeaderItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class HistoryHeaderItem(val text: String, val start: Long) : AbstractHeaderItem<HistoryHeaderItem.HistoryHeaderViewHolder>() {

    init {
        setSelectable(false)
        setDraggable(false)
        setSwipeable(false)
    }

    /**
     * Equal headers are always the same object, so hashing by text stays consistent with identity
     * equality; equal texts merely share a hash.
     */
    override fun hashCode(): Int = this.text.hashCode()

    override fun getLayoutRes(): Int = R.layout.item_history_header

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): HistoryHeaderViewHolder = HistoryHeaderViewHolder(view, adapter)

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: HistoryHeaderViewHolder, position: Int, payloads: List<Any>) {
        val context = holder.itemView.context
        holder.itemView.findViewById<TextView>(AppIds.tv).text = text
    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    inner class HistoryHeaderViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter)
}
