package app.event.type

import android.view.View
import android.widget.TextView
import app.ui.util.AppUtils
import app.ui.util.AppUtils.setCompoundDrawable
import com.brirotro.cardiacscout.R as AppIds
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.model.TagModel
import d.a.b.c_2
import d.a.b.h.h_2

/**
 * Tag row showing the tag name with a leading icon.
 */
class NoteMenuItem(val tag: TagModel) : d.a.b.h.c_2<NoteMenuItem.NoteMenuViewHolder>() {

    override fun hashCode(): Int = this.tag.hashCode()

    override fun d(): Int = R.layout.item_note_menu

    override fun a(view: View, adapter: c_2<h_2<*>>): NoteMenuViewHolder = NoteMenuViewHolder(view, adapter)

    override fun a(adapter: c_2<h_2<*>>, holder: NoteMenuViewHolder, position: Int, payloads: List<Any>) {
        holder.itemView.findViewById<TextView>(AppIds.tvTag).text = tag.tagName

        // Shows ic_mark when adapter.j(position) is true and ic_add otherwise. Both branches set
        // it, so a recycled view never keeps the other icon.
        if (adapter.j(position)) {
            holder.itemView.findViewById<TextView>(AppIds.tvTag).setCompoundDrawable(R.mipmap.ic_mark, AppUtils.leftPosition)
        } else {
            holder.itemView.findViewById<TextView>(AppIds.tvTag).setCompoundDrawable(R.mipmap.ic_add, AppUtils.leftPosition)
        }

    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    inner class NoteMenuViewHolder(view: View, adapter: c_2<*>) : d.a.c.d_2(view, adapter) {

        // refresh the tag icon to match the adapter's selection state
        override fun M() {
            super.M()
            // Same icon rule as the bind path, keyed on Ad and I() instead of a bind-time
            // position, so the icon can change without a full rebind.
            if (Ad.j(I())) {
                itemView.findViewById<TextView>(AppIds.tvTag).setCompoundDrawable(R.mipmap.ic_mark, AppUtils.leftPosition)
            } else {
                itemView.findViewById<TextView>(AppIds.tvTag).setCompoundDrawable(R.mipmap.ic_add, AppUtils.leftPosition)
            }
        }
    }
}
