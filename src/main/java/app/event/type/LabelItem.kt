package app.event.type

import android.view.View
import android.widget.TextView
import com.brirotro.cardiacscout.R as AppIds
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.model.TagModel
import d.a.b.c_2
import d.a.b.h.h_2

/**
 * Row showing a TagModel's name.
 */
class LabelItem(val tag: TagModel) : d.a.b.h.c_2<LabelItem.LabelViewHolder>() {

    /**
     * The hash follows the tag, but equals is identity.
     */
    override fun hashCode(): Int = this.tag.hashCode()

    override fun d(): Int = R.layout.item_label

    override fun a(view: View, adapter: c_2<h_2<*>>): LabelViewHolder = LabelViewHolder(view, adapter)

    override fun a(adapter: c_2<h_2<*>>, holder: LabelViewHolder, position: Int, payloads: List<Any>) {
        // The safe call skips the update when the layout has no view with this id, instead of
        // throwing.
        holder.itemView.findViewById<TextView>(AppIds.textView)?.text = tag.tagName
    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    inner class LabelViewHolder(view: View, adapter: c_2<*>) : d.a.c.d_2(view, adapter)
}
