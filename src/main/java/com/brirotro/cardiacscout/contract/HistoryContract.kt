package com.brirotro.cardiacscout.contract

import android.support.v4.widget.SwipeRefreshLayout
import android.widget.CompoundButton
import app.event.type.HistoryItem
import app.pager.Loader2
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
    interface Presenter : IMVPBasePresenter, d.a.b.c_2.s, SwipeRefreshLayout.OnRefreshListener, CompoundButton.OnCheckedChangeListener {
        fun onItemClick(historyItem: HistoryItem)

        fun filterByType(eventType: Event.EventType)

        /**
         * Loading and deleting take a Loader2 per item.
         */
        fun loadItem(item: HistoryItem, loader: Loader2)

        fun setEditing(editing: Boolean)

        fun deleteItem(item: HistoryItem, loader: Loader2)

        fun onDeleteClick()

        /**
         * The view shows this count through showSelectedCount.
         */
        fun getSelectedCount(): Int

        fun onEventClick(position: Int, event: EventModel)
    }

    interface HistoryView : UiView {
        /**
         * showHistory takes a nullable list, and appendHistory adds to what is already shown.
         */
        fun showHistory(history: List<HistoryItem>?)

        fun setEditMode(editMode: Boolean)

        fun setSelectAll(allSelected: Boolean)

        fun showSelectedCount(selectedCount: Int)

        fun showDeleteTip(tip: String)

        fun appendHistory(history: List<HistoryItem>?)

        fun setRefreshing(refreshing: Boolean)

        fun clearAll()
    }
}
