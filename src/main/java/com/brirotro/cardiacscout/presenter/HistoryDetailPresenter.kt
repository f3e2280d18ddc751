/*
 * Drives the detail screen for one recorded event. The screen first takes the event from the
 * launch arguments and shows its header: date, star and recording offset. It then fetches the full
 * event for the current account and posts it on the EventBus. Before posting, it moves the health
 * data into the shared companion list, where the child presenters read it, and posts the event
 * with its data set to null. Events posted for the same record time and any note change redraw the
 * header. Starring restores the event and unstarring archives it; on error the flag goes back.
 * restoreArguments must run before initData or any handler, because eventModel is lateinit.
 */
package com.brirotro.cardiacscout.presenter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import app.concurrency.AppExecutors
import app.base.error.ApiError
import app.pager.ValueListener
import app.base.ui.BaseFragment
import app.account.AccountManager
import app.database.SyncDataSource
import app.model.EventHolder
import app.model.NoteHolder
import app.history.detail.HistoryDetailLandFragment
import app.history.detail.HistoryDetailPortraitFragment
import app.config2.DateFormatCache as DateTimeFormatUtils
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.history.HistoryDetailActivity
import com.brirotro.cardiacscout.app.note.NoteActivity
import com.brirotro.cardiacscout.contract.HistoryDetailContract
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HistoryDetailPresenter : PDFMakePresenter<HistoryDetailContract.HistoryDetailEditView>,
        HistoryDetailContract.Presenter {

    companion object {
        /**
         * Key under which the EventModel parcelable travels, used by the launch intent, the note
         * screen and both presenters' restoreArguments.
         */
        const val EVENT_MODEL_KEY = "eventModel"

        /**
         * Tags that switchTab maps to fragments: TAG_1 creates the portrait fragment and TAG_2 the
         * land fragment.
         */
        const val HISTORY_TAG_1 = "HistoryDetailActivity_TAG1"
        const val HISTORY_TAG_2 = "HistoryDetailActivity_TAG2"

        // Health data of the loaded event, shared with the child presenters
        var healthDataList: List<HealthData>? = null

        /**
         * restoreArguments reads the model back from the bundle under the same key.
         */
        fun createIntent(packageContext: Context, model: EventModel): Intent {
            var intent = Intent(packageContext, HistoryDetailActivity::class.java)
            intent.putExtra(EVENT_MODEL_KEY, model)
            return intent
        }
    }

    constructor(activity: BaseActivity) : super(activity)
    constructor(fragment: BaseFragment) : super(fragment)

    lateinit var eventModel: EventModel

    /**
     * With no current account nothing happens, not even the loading indicator. recordTime!!
     * requires the argument event to carry a record time. Both callbacks hop to the main executor
     * before touching the view.
     */
    private fun loadEvent() {
        var currentAccount = AccountManager.getCurrentAccount(context)

        if (currentAccount != null) {
            view?.showLoading()
            var syncDataSource = SyncDataSource.getInstance(context)

            syncDataSource.getEvent(lifecycleOwner, currentAccount, eventModel.recordTime!!,
                    object : ValueListener<EventModel> {
                        override fun onValue(model: EventModel?) {
                            AppExecutors.getInstance().mainExecutor().execute {
                                view?.dismissDialog()
                                // A null result only dismisses the dialog, so the header and the
                                // shared list keep their previous values.
                                if (model != null) {
                                    eventModel = model
                                    // keep the health data apart from the event that is passed around
                                    healthDataList = eventModel.eventData
                                    eventModel.eventData = null
                                    // The list is filled before this post on purpose: this
                                    // presenter's own onEventEventInfoChanged takes the new event
                                    // and refreshes the header, and the child presenter redraws
                                    // its ECG from healthDataList in the same post.
                                    EventBus.getDefault().post(EventHolder(eventModel))
                                }
                            }
                        }

                        override fun onError(error: ApiError) {
                            AppExecutors.getInstance().mainExecutor().execute {
                                view?.dismissDialog()
                                view?.showError(error)
                            }
                        }
                    })
        }
    }

    /**
     * The header depends only on eventModel, so every path that changes eventModel calls this
     * afterwards, directly or through a bus post.
     */
    private fun refreshHeader() {
        var dateFormat = DateTimeFormatUtils.getTimeFormat2(context)
        var time = dateFormat.format(eventModel.recordTime)
        view?.setDate(time)
        view?.setStarred(eventModel.isMark)
        view?.setRecordingValue(EventModel.formatTimeOffset(context,eventModel))
    }

    /**
     * The header is drawn at once from the argument event, and loadEvent later replaces it
     * asynchronously.
     */
    override fun initData() {
        super.initData()
        refreshHeader()

        loadEvent()
    }

    override fun onCreate() {
        // The check keeps a repeated onCreate from registering the same subscriber a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Clearing the shared list here means child presenters that read it later see null and
        // skip their work instead of showing this event's data.
        healthDataList = null
        super.onDestroy()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventEventInfoChanged(event: EventHolder) {
        // Only a post for the same record time is taken, so updates about other records are
        // ignored.
        if (eventModel.recordTime == event.event.recordTime) {
            eventModel = event.event
            refreshHeader()
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventNoteChanged(event: NoteHolder) {
        // Note updates are applied without checking which event they belong to.
        eventModel.noteModel = event.note
        refreshHeader()
    }

    /**
     * The flag is flipped before the request, so the star changes at once. True calls restoreEvent
     * and false calls archiveEvent. On success the header is redrawn through the EventHolder post.
     * Example: isMark false becomes true; if restoreEvent then fails, it is set back to false and
     * the header is redrawn.
     */
    override fun toggleMark() {
        view?.showLoading()
        eventModel.isMark = !eventModel.isMark
        if (eventModel.isMark) {
            var syncDataSource = SyncDataSource.getInstance(context)
            syncDataSource.restoreEvent(lifecycleOwner, eventModel, object : ValueListener<EventModel> {
                override fun onValue(model: EventModel?) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view?.dismissDialog()
                        EventBus.getDefault().post(EventHolder(eventModel))
                    }

                }

                override fun onError(error: ApiError) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view?.dismissDialog()
                        eventModel.isMark = false
                        refreshHeader()
                        view?.showError(error)
                    }
                }
            })
        } else {
            var syncDataSource = SyncDataSource.getInstance(context)
            syncDataSource.archiveEvent(lifecycleOwner, eventModel, object : ValueListener<EventModel> {
                override fun onValue(model: EventModel?) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view?.dismissDialog()
                        EventBus.getDefault().post(EventHolder(eventModel))
                    }
                }

                override fun onError(error: ApiError) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view?.dismissDialog()
                        eventModel.isMark = true
                        refreshHeader()
                        view?.showError(error)
                    }
                }
            })
        }
    }

    /**
     * The note screen receives the current event, including any note already attached.
     */
    override fun openNote() {
        var intent = Intent(context, NoteActivity::class.java)
        intent.putExtra(EVENT_MODEL_KEY, eventModel)
        view?.startActivity(intent)
    }

    /**
     * Tag of the fragment now shown; it stays null until the first successful switchTab.
     */
    private var currentTag: String? = null

    /**
     * A repeated tag is ignored. Otherwise the current fragment is hidden and the target is shown,
     * or created on first use and kept in the fragment manager, so later switches reuse it. The
     * tag must be one of the two constants, because any other leaves tempFragment null at the !!
     * below.
     */
    override fun switchTab(tag: String) {
        if (TextUtils.equals(currentTag, tag)) return
        // Without a fragment manager nothing changes, including currentTag.
        var fm = fragmentManager ?: return
        var ft = fm.beginTransaction()
        if (!TextUtils.isEmpty(currentTag)) {
            var firstFragment = fm.findFragmentByTag(currentTag)
            if (firstFragment != null) {
                ft.hide(firstFragment)
            }
        }
        currentTag = tag
        var tempFragment = fm.findFragmentByTag(currentTag)
        if (tempFragment == null) {
            if (HISTORY_TAG_1 == tag) {
                tempFragment = HistoryDetailPortraitFragment.newInstance(eventModel)
            } else if (HISTORY_TAG_2 == tag) {
                tempFragment = HistoryDetailLandFragment.newInstance(eventModel)
            }
            ft.add(R.id.flHistoryDetail, tempFragment!!, currentTag)

        } else {
            ft.show(tempFragment)
        }
        ft.commit()
    }


    override fun restoreArguments(bundle: Bundle) {
        // The bundle must hold an EventModel under EVENT_MODEL_KEY; a missing value makes the cast
        // throw.
        eventModel = bundle.getParcelable<Parcelable>(HistoryDetailPresenter.EVENT_MODEL_KEY) as EventModel
    }

}
