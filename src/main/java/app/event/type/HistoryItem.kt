/*
 * A history row belonging to a HistoryHeaderItem section. On bind it shows a filled or empty star
 * for the mark flag and colors the report text by event type. It then fills the time, report,
 * length and heart rate fields. A tap on the star is forwarded to the adapter's item click
 * listener with the row's position at tap time.
 */
package app.event.type

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brirotro.cardiacscout.R.id as AppIds
import app.config2.DateFormatCache
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.sdk.model.Event
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractSectionableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class HistoryItem(var event: EventModel, headerItem: HistoryHeaderItem) : AbstractSectionableItem<HistoryItem.HistoryViewHolder, HistoryHeaderItem>(headerItem) {

    override fun hashCode(): Int = this.event.hashCode()

    override fun getLayoutRes(): Int = R.layout.item_history

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): HistoryViewHolder =
        HistoryViewHolder(view, adapter)

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<*>>,
        holder: HistoryViewHolder,
        position: Int,
        payloads: List<Any>
    ) {
        val context = holder.itemView.context

        val iv = holder.itemView.findViewById<ImageView>(AppIds.iv)
        // Both branches set the icon, so a recycled row never keeps the star of a previous event.
        if (event.isMark) {
            iv.setImageResource(R.mipmap.ic_star_yellow)
        } else {
            iv.setImageResource(R.mipmap.ic_star)
        }

        // Every branch sets a color, so a reused view never keeps an old one. Normal and Unknown
        // use plain black, and AFib and Pause share color_atrial.
        when(event.eventType){
            Event.EventType.Unclassified -> {
                holder.itemView.findViewById<TextView>(AppIds.tvReportValue).setTextColor(ContextCompat.getColor(context, R.color.color_unclassified))
            }
            Event.EventType.Normal -> {
                holder.itemView.findViewById<TextView>(AppIds.tvReportValue).setTextColor(Color.BLACK)
            }
            Event.EventType.AFib -> {
                holder.itemView.findViewById<TextView>(AppIds.tvReportValue).setTextColor(ContextCompat.getColor(context, R.color.color_atrial))
            }
            Event.EventType.Activity -> {
                holder.itemView.findViewById<TextView>(AppIds.tvReportValue).setTextColor(ContextCompat.getColor(context, R.color.color_activity))
            }
            Event.EventType.Unknown -> {
                holder.itemView.findViewById<TextView>(AppIds.tvReportValue).setTextColor(Color.BLACK)
            }
            Event.EventType.Pause -> {
                holder.itemView.findViewById<TextView>(AppIds.tvReportValue).setTextColor(ContextCompat.getColor(context, R.color.color_atrial))
            }
        }

        // recordTime goes through the cached time format for this context, and the length text
        // comes from EventModel.formatTimeOffset over the whole event.
        holder.itemView.findViewById<TextView>(AppIds.tvDatetime).text = DateFormatCache.getTimeFormat1(context).format(event.recordTime)
        holder.itemView.findViewById<TextView>(AppIds.tvReportValue).text = event.formatEvent(context)
        holder.itemView.findViewById<TextView>(AppIds.tvLengthValue).text = EventModel.formatTimeOffset(context, event)
        // A null heart rate leaves the field empty. Otherwise the value fills hr_format; for
        // example, 72 is passed in as the string "72".
        if (event.hr == null) {
            holder.itemView.findViewById<TextView>(AppIds.tvHeart).text = event.hr?.toString() ?: ""
        } else {
            holder.itemView.findViewById<TextView>(AppIds.tvHeart).text =
                context.getString(R.string.hr_format, event.hr.toString())
        }
    }

    override fun equals(other: Any?): Boolean = this === other

    inner class HistoryViewHolder(view: View, adapter: FlexibleAdapter<*>) :
        FlexibleViewHolder(view, adapter) {
        /**
         * The view handed to the listener is the star ImageView itself, not the whole row.
         */
        init {
            // The listener is attached once per holder. The position is evaluated at tap time, not
            // when the row is bound.
            itemView.findViewById<ImageView>(AppIds.iv).setOnClickListener {
                adapter.mItemClickListener.onItemClick(it, this.flexibleAdapterPosition)
            }
        }
    }
}
