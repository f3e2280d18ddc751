/*
 * Shows one TagModel's name as a row in item_label. Equality is by identity while hashCode follows
 * the tag, which stays consistent because an identical object always has the same tag.
 */
package app.event.type

import android.view.View
import android.widget.TextView
import com.brirotro.cardiacscout.R.id as AppIds
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.model.TagModel
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.viewholders.FlexibleViewHolder

class LabelItem(val tag: TagModel) : AbstractFlexibleItem<LabelItem.LabelViewHolder>() {

    override fun hashCode(): Int = this.tag.hashCode()

    override fun getLayoutRes(): Int = R.layout.item_label

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): LabelViewHolder = LabelViewHolder(view, adapter)

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: LabelViewHolder, position: Int, payloads: List<Any>) {
        // The safe call skips setting the text, instead of throwing, when the layout has no view
        // with this id.
        holder.itemView.findViewById<TextView>(AppIds.textView)?.text = tag.tagName
    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    inner class LabelViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter)
}
