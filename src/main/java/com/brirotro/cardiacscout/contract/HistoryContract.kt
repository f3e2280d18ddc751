package com.brirotro.cardiacscout.contract

import android.support.v4.widget.SwipeRefreshLayout
import android.widget.CompoundButton
import app.event.type.HistoryItem
import eu.davidea.flexibleadapter.FlexibleAdapter
import app.pager.Loader
import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.sdk.model.Event

interface HistoryContract {
    /**
     * Also implements SwipeRefreshLayout.OnRefreshListener and
     * CompoundButton.OnCheckedChangeListener, so it can be registered directly as the refresh and
     * checkbox listener.
     */
    interface Presenter : IMVPBasePresenter, FlexibleAdapter.EndlessScrollListener, SwipeRefreshLayout.OnRefreshListener, CompoundButton.OnCheckedChangeListener {
        fun openEvent(item: HistoryItem)

        fun addEventType(eventType: Event.EventType)

        /**
         * Starring and unstarring take a Loader per item.
         */
        fun markEvent(item: HistoryItem, callback: Loader)

        fun setStarredFilter(starred: Boolean)

        fun unmarkEvent(item: HistoryItem, callback: Loader)

        fun clearEventTypes()

        /**
         * The number of event types the list is filtered on.
         */
        fun getEventTypeCount(): Int

        fun removeEvent(position: Int, event: EventModel)
    }

    interface HistoryView : UiView {
        /**
         * showEvents takes a nullable list, and showMoreEvents adds to what is already shown.
         */
        fun showEvents(list: MutableList<HistoryItem>?)

        fun setAtrialChecked(isChecked: Boolean)

        fun setStarredChecked(isChecked: Boolean)

        fun removeItem(position: Int)

        fun setEmptyText(text: String)

        fun showMoreEvents(mutableList: MutableList<HistoryItem>?)

        fun setPauseChecked(isChecked: Boolean)

        fun clearAll()
    }
}
