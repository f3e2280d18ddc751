/*
 * A list row showing an integer AFib value beside its text form, with a background color that
 * flags rows where the two disagree.
 */
package app.history.item

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.brirotro.cardiacscout.R.id as AppIds
import com.brirotro.cardiacscout.R
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class AfibResultItem(val isAfibRaw: Int, val isAfibTxt: String) : AbstractFlexibleItem<AfibResultItem.ViewHolder>() {

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>) = ViewHolder(view, adapter)

    override fun getLayoutRes() = R.layout.item_test_ab
    /**
     * For example, raw 1 with "1" gives white, and raw 1 with "0" gives the highlight. Raw 2 with
     * "x" is white, because both comparisons are false on each side.
     */
    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        holder.itemView.findViewById<TextView>(AppIds.tvLeft).text = isAfibRaw.toString()
        holder.itemView.findViewById<TextView>(AppIds.tvRight).text = isAfibTxt
        // white when the raw value and the text agree, highlighted otherwise
        if(((isAfibRaw == 1) == ("1" == isAfibTxt)&& (isAfibRaw == 0) == ("0" == isAfibTxt))){
            holder.itemView.setBackgroundColor(Color.WHITE)
        }else{
            holder.itemView.setBackgroundColor(Color.parseColor("#FF4A25"))
        }

    }


    inner class ViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter)

    /**
     * Hashing by the raw value stays consistent with equals, since an item is only equal to
     * itself.
     */
    override fun hashCode(): Int {
        return isAfibRaw.hashCode()
    }

    /**
     * Identity equality means two items with the same values still count as different rows for the
     * adapter.
     */
    override fun equals(other:Any?):Boolean{
        return this === other

    }

}
