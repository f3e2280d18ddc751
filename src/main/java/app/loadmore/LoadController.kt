/*
 * Renders the footer row of a FlexibleAdapter list from its state field. MORE_TO_LOAD shows a
 * spinner, NO_MORE_LOAD shows the "no more" text, and the disable, cancel and error states show
 * nothing. A change of state appears only after the row is bound again.
 */
package app.loadmore

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.brirotro.cardiacscout.R
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

/**
 * Footer row of a paged list: a spinner while the next page loads, a short text once nothing more
 * comes.
 */
class LoadController : AbstractFlexibleItem<LoadController.LoadViewHolder>() {

    /**
     * Read at each bind. It starts as MORE_TO_LOAD, so a new footer shows the spinner.
     */
    var state: LoadMore.State = LoadMore.State.MORE_TO_LOAD

    override fun getLayoutRes(): Int = R.layout.item_load_more

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): LoadViewHolder =
        LoadViewHolder(view, adapter)

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: LoadViewHolder, position: Int, payloads: List<Any>) {
        val progressBar = holder.itemView.findViewById<ProgressBar>(R.id.progressBar)
        val text = holder.itemView.findViewById<TextView>(R.id.tvLoadMore)
        when (state) {
            LoadMore.State.NO_MORE_LOAD -> {
                progressBar.visibility = View.GONE
                text.visibility = View.VISIBLE
                text.setText(R.string.screens_no_more)
            }
            LoadMore.State.DISABLE_ENDLESS, LoadMore.State.ON_CANCEL, LoadMore.State.ON_ERROR -> {
                progressBar.visibility = View.GONE
                text.visibility = View.GONE
            }
            else -> {
                progressBar.visibility = View.VISIBLE
                text.visibility = View.GONE
            }
        }
    }

    /**
     * Equality is by identity, so no two footer instances count as the same item for the adapter,
     * and hashCode matches it.
     */
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)

    class LoadViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter)
}
