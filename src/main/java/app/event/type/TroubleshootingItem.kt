/*
 * List row for a FlexibleAdapter that shows a troubleshooting text in the item_troubleshooting
 * layout. A list number is placed before the text.
 */
package app.event.type

import android.view.View
import android.widget.TextView
import com.brirotro.cardiacscout.R.id as AppIds
import com.brirotro.cardiacscout.R
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class TroubleshootingItem(val value: String) : AbstractFlexibleItem<TroubleshootingItem.ViewHolder>() {

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Identity equality, so identical texts added twice are still separate rows.
        return this === other
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_troubleshooting
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, viewHolder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // The number comes from the adapter position, not the item; position 0 shows "1.", so
        // numbers follow the current list order.
        viewHolder.itemView.findViewById<View>(AppIds.tv1).apply {
            (this as TextView).text = "${(position + 1)}."
        }
        viewHolder.itemView.findViewById<View>(AppIds.tv2).apply {
            (this as TextView).text = value
        }
    }

    inner class ViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter)
}
