package app.event.type

import android.view.View
import android.widget.TextView
import com.brirotro.cardiacscout.R as AppIds
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.presenter.AboutPresenter
import d.a.b.c_2
import d.a.b.h.d_2
import d.a.b.h.h_2
import d.a.b.h.j_2

/**
 * Row that shows one InfoItem's title and value.
 */
class AboutItem(private val aboutModel: AboutPresenter.InfoItem) : d_2<AboutItem.AboutViewHolder>(),
    j_2<AboutPresenter.InfoItem> {
    /**
     * The hash follows the model.
     */
    override fun hashCode(): Int = this.aboutModel.hashCode()

    override fun k(): AboutPresenter.InfoItem {
        return aboutModel
    }

    override fun d(): Int = R.layout.item_about

    override fun a(
        view: View,
        adapter: c_2<h_2<*>>
    ): AboutViewHolder {
        return AboutViewHolder(view, adapter)
    }

    override fun a(
        adapter: c_2<h_2<*>>,
        holder: AboutViewHolder,
        position: Int,
        payloads: List<Any>
    ) {
        holder.itemView.findViewById<TextView>(AppIds.tvTtitle).text = aboutModel.title

        // The second lookup searches inside the view already found, and it returns that same view
        // because its id matches.
        holder.itemView.findViewById<TextView>(AppIds.tvMessage).findViewById<TextView>(AppIds.tvMessage).text =
            aboutModel.value
    }

    override fun equals(other: Any?): Boolean {
        return false
    }

    inner class AboutViewHolder(view: View, adapter: c_2<*>) : d.a.c.d_2(view, adapter)
}
