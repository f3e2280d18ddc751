/*
 * Shows a paged, filterable list of recorded events, with header rows mixed in, in a
 * FlexibleAdapter driven by HistoryPresenter. The presenter listens for pull-to-refresh, adapter
 * updates, endless scrolling and the filter checkboxes. It pushes results back through showEvents
 * for a fresh load and showMoreEvents for later pages. A side drawer holds the three filters:
 * Apply clears the list and reloads, while Clear unchecks them and resets the presenter's types.
 * Row clicks toggle the star or open the event, long clicks offer deletion, and EventBus updates
 * redraw a single row in place.
 */
package com.brirotro.cardiacscout.app.history

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import androidx.recyclerview.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.event.type.HistoryHeaderItem
import app.event.type.HistoryItem
import app.loadmore.LoadController
import app.model.EventHolder
import app.base.error.ApiError
import app.pager.Loader

import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.baselibrary.view.EmptyView
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.HistoryContract
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.presenter.HistoryPresenter

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration
import android.support.v7.app.AlertDialog
import org.greenrobot.eventbus.EventBus

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HistoryActivity : MVPBaseActivity<HistoryContract.Presenter>(), HistoryContract.HistoryView, View.OnClickListener, FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener, FlexibleAdapter.OnUpdateListener {


    companion object {
        public fun createIntent(context: Context) : Intent{
            return Intent(context, HistoryActivity::class.java)
        }
    }
    private lateinit var adapter: FlexibleAdapter<IFlexible<*>?>
    /**
     * One footer instance serves as the endless progress item; showEvents and showMoreEvents
     * attach or detach it to switch load-more on or off.
     */
    val loadMoreFooter = LoadController()

    override fun initEvents() {
        super.initEvents()
        // The spinner starts on for the first load and goes off only in showEvents or
        // showMoreEvents.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
    }


    override fun initData() {
        // Registered here and unregistered in onDestroy, so EventBus delivers EventHolder events
        // to onEventEventInfoChanged only between those two calls.
        EventBus.getDefault().register(this)
        // Any toolbar menu item opens the filter drawer from the end side; returning false leaves
        // the menu click unconsumed.
        toolbar!!.setOnMenuItemClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.END)
            false
        }

        findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        findViewById<TextView>(R.id.tvApply).setOnClickListener(this)
        findViewById<TextView>(R.id.tvClear).setOnClickListener(this)

        // The presenter observes each filter checkbox, so setting isChecked from code, as tvClear
        // and the set...Checked methods do, also reaches it.
        findViewById<CheckBox>(R.id.cnAtrial).setOnCheckedChangeListener(presenter)
        findViewById<CheckBox>(R.id.cnStarred).setOnCheckedChangeListener(presenter)
        findViewById<CheckBox>(R.id.cnPause).setOnCheckedChangeListener(presenter)

    }

    override fun initViews() {
        toolbar!!.inflateMenu(R.menu.menu_history)

        //Pull to refresh listener
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(presenter)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimaryDark),
                ContextCompat.getColor(this, R.color.purple_main),
                ContextCompat.getColor(this, R.color.color_activity),
                ContextCompat.getColor(this, R.color.color_atrial))

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = SmoothScrollLinearLayoutManager(this)

        adapter = FlexibleAdapter(ArrayList(), this)
        adapter.addListener(presenter)
        // The page size of 20 must match the size >= 20 checks in showEvents and showMoreEvents;
        // any page shorter than that is treated as the last one.
        adapter.setEndlessScrollListener(presenter, loadMoreFooter)
        adapter.setEndlessPageSize(20)
        // Week headers are shown above their events from the first page on.
        adapter.setDisplayHeadersAtStartUp(true)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(FlexibleItemDecoration(this)
                .withDefaultDivider()
        )



    }

    override fun getLayoutId(): Int {
        return R.layout.activity_history
    }

    override fun showEvents(list: MutableList<HistoryItem>?) {
        // The spinner is switched off only after the list content has been handed to the adapter.
        // A full first page turns load-more back on after an earlier load reached the end.
        adapter.setEndlessProgressItem(if (list != null && list.size >= 20) loadMoreFooter else null)
        adapter.updateDataSet(list as MutableList<IFlexible<*>?>?)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    override fun onUpdateEmptyView(i: Int) {
        // i is the item count the adapter reports; at zero the empty view is shown with the
        // default empty text, replacing any text set earlier through setEmptyText.
        if (i > 0) {
            findViewById<LinearLayout>(R.id.list_empty_view).setVisibility(View.GONE)
        } else {
            findViewById<EmptyView>(R.id.list_empty_view).setEmptyText(R.string.empty_text)
            findViewById<LinearLayout>(R.id.list_empty_view).setVisibility(View.VISIBLE)
        }
    }

    override fun setEmptyText(text: String) {
        findViewById<EmptyView>(R.id.list_empty_view).setEmptyText(text)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivClose -> {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
            }
            R.id.tvClear -> {
                findViewById<CheckBox>(R.id.cnAtrial).apply {
                    this.isChecked = false
                }
                findViewById<CheckBox>(R.id.cnStarred).apply {
                    this.isChecked = false
                }
                findViewById<CheckBox>(R.id.cnPause).apply {
                    this.isChecked = false
                }

                // Unchecking alone does not reload; the list changes only when tvApply triggers
                // onRefresh.
                presenter.clearEventTypes()
            }
            R.id.tvApply -> {
                // Rows are cleared first, so events from the old filters are not shown while the
                // reload runs.
                adapter.clear()
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
                presenter.onRefresh()
            }
        }
    }

    override fun setStarredChecked(isChecked: Boolean) {
        findViewById<CheckBox>(R.id.cnStarred).apply {
            this.isChecked = isChecked
        }
    }

    override fun setAtrialChecked(isChecked: Boolean) {
        findViewById<CheckBox>(R.id.cnAtrial).apply {
            this.isChecked = isChecked
        }
    }

    override fun setPauseChecked(isChecked: Boolean) {
        findViewById<CheckBox>(R.id.cnPause).apply {
            this.isChecked = isChecked
        }
    }

    override fun clearAll() {
        adapter.clear()
    }

    override fun removeItem(position: Int) {
        adapter.removeItem(position)
    }

    override fun createPresenter(): HistoryPresenter {
        return HistoryPresenter(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventEventInfoChanged(event: EventHolder) {
        // Rows are matched by the event's recordTime, and the first match gets the new event and
        // is redrawn; header rows and null items are skipped, and any later row with the same
        // recordTime is left unchanged.
        var count = adapter.itemCount
        for (i in 0 until count) {
            val item = adapter.getItem(i)
            item?.let {
                if (item is HistoryItem) {
                    if (item.event.recordTime == event.event.recordTime) {
                        item.event = event.event
                        adapter.updateItem(item)
                        return
                    }
                }
            }

        }
    }

    override fun onItemLongClick(position: Int) {
        val item = adapter.getItem(position)
        item?.let {
            // Header rows cannot be deleted; any other row is cast to HistoryItem.
            if (item is HistoryHeaderItem) {
                return
            }
            val historyItem = item as HistoryItem

            showDeleteDialog(position, historyItem.event)
        }

    }

    private fun showDeleteDialog(position: Int, event: EventModel) {
        // Cancel dismisses the dialog with no action; only Delete calls presenter.removeEvent,
        // passing the position captured when the dialog opened.
        AlertDialog.Builder(this).setTitle(R.string.event_delete_dialog_title).
                setMessage(R.string.event_delete_dialog_message).
                setNegativeButton(R.string.event_delete_dialog_button_cancel, null).
                setPositiveButton(R.string.event_delete_dialog_button_delete, DialogInterface.OnClickListener { dialog, which -> presenter.removeEvent(position, event) }).
                show()
    }

    override fun onItemClick(view: View, position: Int): Boolean {
        val item = adapter.getItem(position)
        item?.let {
            if (item is HistoryHeaderItem) {
                return false
            }

            val historyItem = item as HistoryItem

            // A click on a child view that has its own id is treated as the star toggle; a click
            // reported on a view with no id opens the event.
            if (view.getId() != View.NO_ID) {//收藏
                if (historyItem.event.isMark) {
                    // The local isMark flag and the row redraw change only when the presenter
                    // calls loadMore; if it calls onError instead, the row keeps its current
                    // state.
                    presenter.unmarkEvent(historyItem, object : Loader {

                        override fun onError(error: ApiError) {

                        }

                        override fun loadMore() {
                            historyItem.event.isMark = false
                            adapter.updateItem(position, historyItem, null)
                        }
                    });
                } else {
                    presenter.markEvent(historyItem, object : Loader {

                        override fun onError(error: ApiError) {

                        }

                        override fun loadMore() {
                            historyItem.event.isMark = true
                            adapter.updateItem(position, historyItem, null)
                        }
                    });
                }
            } else {//点击 查看
                presenter.openEvent(historyItem)
            }

        }

        // Returning false means the adapter does not switch the row to activated after any click.
        return false
    }

    override fun showMoreEvents(mutableList: MutableList<HistoryItem>?) {

        // onLoadMoreComplete appends the page after the existing rows; the footer is attached
        // again only for a full page of 20 or more, so a shorter page ends endless loading.
        adapter.onLoadMoreComplete(mutableList as MutableList<IFlexible<*>?>?)
        if (mutableList != null && mutableList.size >= 20) {
            adapter.setEndlessProgressItem(loadMoreFooter)
        } else {
            adapter.setEndlessProgressItem(null)
        }
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

}
