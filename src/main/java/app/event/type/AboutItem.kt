/*
 * Renders one AboutPresenter.InfoItem as a FlexibleAdapter row in item_about, putting its title
 * and value into two text views. Unlike the other item types here, equality and hashCode follow
 * the model. Two AboutItem objects wrapping equal models therefore count as the same row to the
 * adapter.
 */
package app.event.type

import android.view.View
import android.widget.TextView
import com.brirotro.cardiacscout.R.id as AppIds
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.presenter.AboutPresenter
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.flexibleadapter.items.IHolder
import eu.davidea.viewholders.FlexibleViewHolder

class AboutItem(val aboutModel: AboutPresenter.InfoItem) : AbstractFlexibleItem<AboutItem.AboutViewHolder>(),
    IHolder<AboutPresenter.InfoItem> {
    override fun hashCode(): Int = this.aboutModel.hashCode()

    override fun getModel(): AboutPresenter.InfoItem {
        return aboutModel
    }

    override fun getLayoutRes(): Int = R.layout.item_about

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<*>>
    ): AboutViewHolder {
        return AboutViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<*>>,
        holder: AboutViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Both texts are set on every bind, so a recycled view never shows the previous row's
        // title or value.
        holder.itemView.findViewById<TextView>(AppIds.tvTtitle).text = aboutModel.title

        holder.itemView.findViewById<TextView>(AppIds.tvMessage).findViewById<TextView>(AppIds.tvMessage).text =
            aboutModel.value
    }

    /**
     * Matches hashCode above: equal models give equal hashes, which hash-based collections need.
     */
    override fun equals(other: Any?): Boolean {
        return other is AboutItem && this.aboutModel == other.aboutModel
    }

    inner class AboutViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter)
}
