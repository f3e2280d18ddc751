/*
 * Loads the current account's events in pages, filtered by event type and an optional starred
 * flag, and groups each page into HistoryItems under weekly headers. initData reads the saved
 * filter choices from the default shared preferences, mirrors them into the view's checkboxes and
 * the eventTypes set, then calls onRefresh. onRefresh resets the anchor, the page number and the
 * header, and loadEvents sends that state to SyncDataSource.queryEvents with a
 * HistoryResultCallback. The callback moves anchorTime forward in onList itself and posts every
 * view update to the main executor. currentHeader lives across pages, so a week split by a page
 * boundary keeps one header; only onRefresh clears it.
 */
package com.brirotro.cardiacscout.presenter

import android.preference.PreferenceManager
import android.widget.CompoundButton
import app.concurrency.AppExecutors
import app.base.error.ApiError
import app.pager.ListListener
import app.pager.Loader
import app.pager.ValueListener
import app.base.ui.BaseFragment
import app.common.base.ui.PageLoader.LoadType
import app.ui.util.Clock
import app.account.AccountManager
import app.database.SyncDataSource
import app.event.type.HistoryHeaderItem
import app.event.type.HistoryItem
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.baselibrary.base.MVPBasePresenter
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.HistoryContract
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.sdk.model.Event
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashSet
import java.util.Locale

class HistoryPresenter : MVPBasePresenter<HistoryContract.HistoryView>, HistoryContract.Presenter {

    constructor(fragment: BaseFragment) : super(fragment)
    constructor(activity: BaseActivity) : super(activity)

    /**
     * Page index passed to queryEvents: 1 on refresh, one more for each load-more.
     */
    private var pageNumber: Long = 1
    /**
     * Query anchor: set to Clock.now() on refresh, then to the last (oldest) model's startTime of
     * each non-empty result.
     */
    private var anchorTime: Long = 0

    // null means the starred filter is off
    private var starredFilter: Boolean? = null
    /**
     * A LinkedHashSet ignores duplicate adds and keeps insertion order, so the array sent to
     * queryEvents lists types in the order they were switched on.
     */
    private var eventTypes: MutableSet<Event.EventType> = LinkedHashSet()

    /**
     * The header of the last week grouped. The next page's first item compares its week start
     * against it, so a week that spans two pages keeps the same header object.
     */
    private var currentHeader: HistoryHeaderItem? = null

    override fun initData() {
        super.initData()
        val sp = PreferenceManager.getDefaultSharedPreferences(context)

        // With no saved preference, the AFib and Pause filters start on and the starred filter
        // starts off.
        val a = sp.getBoolean("filterAifib", true)
        if (a) {
            addEventType(Event.EventType.AFib)
        }
        view.setAtrialChecked(a)

        val s = sp.getBoolean("filterStarred", false)
        view.setStarredChecked(s)

        val p = sp.getBoolean("filterPause", true)
        if (p) {
            addEventType(Event.EventType.Pause)
        }
        view.setPauseChecked(p)

        // Runs after the filters are filled, so the first query already uses them.
        onRefresh()
    }

    /**
     * False is stored as null, the off state, so this field only ever holds true or null.
     */
    override fun setStarredFilter(starred: Boolean) {
        if (starred) {
            this.starredFilter = starred
        } else {
            this.starredFilter = null
        }
    }

    override fun clearEventTypes() {
        eventTypes.clear()
    }

    override fun getEventTypeCount(): Int {
        return eventTypes.size
    }

    override fun addEventType(eventType: Event.EventType) {
        eventTypes.add(eventType)
    }

    /**
     * Only the filter state changes here; nothing reloads. A new choice takes effect at the next
     * onRefresh or load-more, and an unknown button id is ignored.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.id == R.id.cnAtrial) {
            if (isChecked) {
                eventTypes.add(Event.EventType.AFib)
            } else {
                eventTypes.remove(Event.EventType.AFib)
            }
        } else if (buttonView.id == R.id.cnStarred) {
            setStarredFilter(isChecked)
        } else if (buttonView.id == R.id.cnPause) {
            if (isChecked) {
                eventTypes.add(Event.EventType.Pause)
            } else {
                eventTypes.remove(Event.EventType.Pause)
            }
        }
    }

    /**
     * The anchor, page and header must be reset before loadEvents reads them. Clearing
     * currentHeader lets the first item of the new list get a fresh header, possibly the "this
     * week" one.
     */
    override fun onRefresh() {
        anchorTime = Clock.now()
        pageNumber = 1
        currentHeader = null

        view.setEmptyText(context.getString(R.string.empty_text_load_data))
        loadEvents(LoadType.Refresh)
    }

    /**
     * lastPosition and currentPage are not read; the presenter's own pageNumber drives paging.
     */
    override fun onLoadMore(lastPosition: Int, currentPage: Int) {
        // The next page continues below the anchor of the last page shown.
        pageNumber++
        loadEvents(LoadType.LoadMore)
    }

    override fun noMoreLoad(newItemsSize: Int) {

    }

    override fun openEvent(item: HistoryItem) {
        val intent = HistoryDetailPresenter.createIntent(
            context, item.event
        )
        view.startActivity(intent)
    }

    /**
     * Unstars (archives) the event. Both outcomes are posted to the main executor because they
     * touch the view; on success the caller's loader is told.
     */
    override fun unmarkEvent(item: HistoryItem, callback: Loader) {
        view.showLoading()
        SyncDataSource.getInstance(context).archiveEvent(lifecycleOwner,
            item.event,
            object : ValueListener<EventModel> {
                override fun onError(error: ApiError) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view.dismissDialog()
                        // On failure isMark is set to true, the starred state this call tried to
                        // leave, and item.event is changed in place.
                        item.event.isMark = true
                        view.showError(error)
                    }
                }

                override fun onValue(model: EventModel?) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view.dismissDialog()
                        // The returned model is not used; success is only reported to the caller's
                        // loader.
                        callback.loadMore()
                    }
                }

            })
    }

    /**
     * Same flow as unmarkEvent, but stars (restores) the event.
     */
    override fun markEvent(item: HistoryItem, callback: Loader) {
        view.showLoading()
        SyncDataSource.getInstance(context).restoreEvent(lifecycleOwner,
            item.event,
            object : ValueListener<EventModel> {
                override fun onError(error: ApiError) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view.dismissDialog()
                        // On failure isMark is set to false, the unstarred state this call tried
                        // to leave.
                        item.event.isMark = false
                        view.showError(error)
                    }
                }

                override fun onValue(model: EventModel?) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view.dismissDialog()
                        callback.loadMore()
                    }
                }

            })
    }

    override fun removeEvent(position: Int, event: EventModel) {
        view.showLoading()
        // Loader acts as a completion listener here: loadMore means the remove succeeded, so only
        // that row is dropped.
        SyncDataSource.getInstance(context).removeEvent(lifecycleOwner, event, object : Loader {
            override fun onError(error: ApiError) {
                AppExecutors.getInstance().mainExecutor().execute {
                    view.dismissDialog()
                    // On error no row is removed, so the list stays as it was.
                    view.showError(error)
                }
            }

            override fun loadMore() {
                AppExecutors.getInstance().mainExecutor().execute {
                    view.dismissDialog()
                    view.removeItem(position)
                }
            }
        })
    }

    private fun loadEvents(loadType: LoadType) {
        // With no current account, nothing is queried and no callback runs, so the view gets
        // neither events nor an empty result.
        val account = AccountManager.getCurrentAccount(context) ?: return
        // eventTypes is copied into a new array at call time, so a checkbox change during the
        // query does not affect it. An empty set sends an empty array.
        SyncDataSource.getInstance(context).queryEvents(
            lifecycleOwner,
            account,
            anchorTime,
            PAGE_SIZE,
            pageNumber,
            eventTypes.toTypedArray(),
            starredFilter,
            HistoryResultCallback(loadType)
        )
    }

    /**
     * type sends results to showEvents for a refresh and to showMoreEvents for a load-more, on
     * success, empty or error alike.
     */
    inner class HistoryResultCallback(private val type: LoadType) :
        ListListener<EventModel> {
        override fun onList(response: List<EventModel>) {

            // On an empty page anchorTime stays unchanged, and the view gets null rather than an
            // empty list.
            if (response.isEmpty()) {
                AppExecutors.getInstance().mainExecutor().execute(EmptyResultRunnable())
                return
            }
            // The last (oldest) model's startTime becomes the next anchor; a null startTime throws.
            val last = response.last()
            anchorTime = last.startTime!!
            AppExecutors.getInstance().mainExecutor().execute(ResultRunnable(response))

        }

        override fun onError(error: ApiError) {
            AppExecutors.getInstance().mainExecutor().execute(ErrorRunnable(error))
        }

        inner class EmptyResultRunnable : Runnable {
            override fun run() {
                if (type == LoadType.Refresh) {
                    view.showEvents(null)
                } else {
                    view.showMoreEvents(null)
                }
            }
        }

        inner class ResultRunnable(
            private val models: List<EventModel>
        ) : Runnable {
            override fun run() {
                val historyItems = ArrayList<HistoryItem>()

                // One Calendar is reused for every model. Each field the week math needs is set
                // again from startTime on each pass, so nothing carries over between items.
                val calendar = Calendar.getInstance()
                models.forEach { model ->
                    // divide into groups
                    calendar.timeInMillis = model.startTime!!
                    // This truncates to midnight, then with Sunday as first day moves back to that
                    // week's Sunday and forward to its Saturday. Example: an event on a Wednesday
                    // at 15:20 gives start = the Sunday before at 00:00, and end = Saturday 00:00
                    // plus 86,399,000 ms.
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    calendar.firstDayOfWeek = Calendar.SUNDAY

                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                    val start = calendar.timeInMillis
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                    // 24*60*60*1000 - 1000 = 86,399,000 ms, so end is Saturday 23:59:59.000, the
                    // last whole second of the week.
                    val end = calendar.timeInMillis + 24 * 60 * 60 * 1000 - 1000

                    // Only the first header after a refresh can read "this week", and only when
                    // now lies in [start, end]. Otherwise it and every later header get a date
                    // range such as "Mar 03-Mar 09".
                    if (currentHeader == null) {
                        val now = Clock.now()
                        if (start > now || end < now) {
                            val title = getDateFormat().format(start) + "-" + getDateFormat().format(end)
                            currentHeader = HistoryHeaderItem(title, start)
                        } else {
                            currentHeader = HistoryHeaderItem(context.getString(R.string.this_week), start)
                        }
                    } else {
                        // Weeks are compared by their Sunday start, so items of the same week
                        // share one HistoryHeaderItem instance.
                        if (currentHeader!!.start != start) {
                            // a new week begins, so start a new header
                            val title = getDateFormat().format(start) + "-" + getDateFormat().format(end)
                            currentHeader = HistoryHeaderItem(title, start)
                        }
                    }

                    historyItems.add(HistoryItem(model, currentHeader!!))
                }

                if (type == LoadType.Refresh) {
                    view.showEvents(historyItems)
                } else {
                    view.showMoreEvents(historyItems)
                }
            }
        }


        /**
         * The error is shown, then null is passed to the same show method an empty page uses.
         */
        inner class ErrorRunnable(private val error: ApiError) : Runnable {
            override fun run() {
                view.showError(error)

                if (type == LoadType.Refresh) {
                    view.showEvents(null)
                } else {
                    view.showMoreEvents(null)
                }
            }
        }
    }

    companion object {
        /**
         * One SimpleDateFormat is shared, with the default locale read once when the companion
         * initialises. SimpleDateFormat is not thread-safe; here it is only used inside
         * ResultRunnable, which runs on the main executor.
         */
        private val dateFormat = SimpleDateFormat("MMM dd", Locale.getDefault());

        fun getDateFormat(): SimpleDateFormat {
            return dateFormat
        }

        /**
         * Number of events asked for in each queryEvents call.
         */
        const val PAGE_SIZE = 20L
    }

}
