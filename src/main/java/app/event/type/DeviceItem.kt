/*
 * List row for a FlexibleAdapter that shows a Device's name in the item_scan layout, using a plain
 * FlexibleViewHolder.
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
import com.brirotro.sdk.model.Device

class DeviceItem(val device: Device) : AbstractFlexibleItem<DeviceItem.ViewHolder>() {

    override fun hashCode(): Int {
        return device.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Only the same instance is equal, so two items wrapping one device stay distinct in the
        // adapter; hashCode stays consistent with this.
        return this === other
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_scan
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): DeviceItem.ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, viewHolder: DeviceItem.ViewHolder, position: Int, payloads: MutableList<Any>) {
        var tv = viewHolder.itemView.findViewById<View>(AppIds.tv) as TextView
        // The view is looked up on each bind rather than cached in the holder.
        tv.text = device.name
    }

    inner class ViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter)
}
