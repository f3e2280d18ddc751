package app.event.type

import android.view.View
import android.widget.TextView
import app.ui.util.AppUtils
import com.brirotro.cardiacscout.R.id as AppIds
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.model.TagModel
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

/**
 * Tag row showing the tag name with a leading icon.
 */
class NoteMenuItem(val tag: TagModel) : AbstractFlexibleItem<NoteMenuItem.NoteMenuViewHolder>() {

    override fun hashCode(): Int = this.tag.hashCode()

    override fun getLayoutRes(): Int = R.layout.item_note_menu

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): NoteMenuViewHolder = NoteMenuViewHolder(view, adapter)

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: NoteMenuViewHolder, position: Int, payloads: List<Any>) {
        holder.itemView.findViewById<TextView>(AppIds.tvTag).text = tag.tagName

        // Shows ic_mark when adapter.isSelected(position) is true and ic_add otherwise. Both
        // branches set it, so a recycled view never keeps the other icon.
        if (adapter.isSelected(position)) {
            AppUtils.setCompoundDrawable(holder.itemView.findViewById<TextView>(AppIds.tvTag), R.mipmap.ic_mark, AppUtils.leftPosition)
        } else {
            AppUtils.setCompoundDrawable(holder.itemView.findViewById<TextView>(AppIds.tvTag), R.mipmap.ic_add, AppUtils.leftPosition)
        }

    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    inner class NoteMenuViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter) {

        // refresh the tag icon to match the adapter's selection state
        override fun toggleActivation() {
            super.toggleActivation()
            // Same icon rule as the bind path, keyed on mAdapter and the current position instead
            // of a bind-time position, so the icon can change without a full rebind.
            if (mAdapter.isSelected(flexibleAdapterPosition)) {
                AppUtils.setCompoundDrawable(itemView.findViewById<TextView>(AppIds.tvTag), R.mipmap.ic_mark, AppUtils.leftPosition)
            } else {
                AppUtils.setCompoundDrawable(itemView.findViewById<TextView>(AppIds.tvTag), R.mipmap.ic_add, AppUtils.leftPosition)
            }
        }
    }
}
