/*
 * Fills the body of the event detail view: report text and color by event type, the ECG trace, and
 * the heart rate and time of the record under the chart's center. It holds no health data of its
 * own and reads HistoryDetailPresenter.healthDataList instead. So it redraws the ECG when an
 * EventHolder for its record time arrives, the point at which the parent has filled that list.
 * Note changes redraw only the report text. makePdf and the learn-more link both act on the
 * current eventModel.
 */
package com.brirotro.cardiacscout.presenter

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import app.base.ui.BaseFragment
import app.model.EventHolder
import app.model.NoteHolder
import app.config2.DateFormatCache as DateTimeFormatUtils
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.AppWebSiteActivity
import com.brirotro.cardiacscout.contract.HistoryDetailContract
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.sdk.model.Event
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HistoryDetailPresenterChild : PDFMakePresenter<HistoryDetailContract.HistoryDetailView>,
        HistoryDetailContract.DetailPresenter {

    constructor(activity: BaseActivity) : super(activity)
    constructor(fragment: BaseFragment) : super(fragment)

    lateinit var eventModel: EventModel

    /**
     * A null record or a missing field shows an empty string, so values from the previous record
     * are cleared.
     */
    private fun showHealthData(data: HealthData?) {
        if (data == null) {
            view?.setHeartRate("")
            view?.setTime("")
        } else {
            view?.setHeartRate(data.hr?.toString() ?: "")

            if (data.recordTime == null) {
                view?.setTime("")
            } else {
                var time = DateTimeFormatUtils.getTimeFormat6(context).format(data.recordTime)
                view?.setTime(time)
            }
        }
    }

    /**
     * The AFib and Pause types share the atrial color, Normal and Unknown are drawn black, and
     * Unclassified and Activity have their own colors.
     */
    private fun updateEventInfo() {
        view?.setReportValue(eventModel.formatEvent(context))
        when (eventModel.eventType) {
            Event.EventType.Unclassified -> view?.setReportColor(
                    ContextCompat.getColor(context, R.color.color_unclassified)
            )
            Event.EventType.Normal -> view?.setReportColor(Color.BLACK)
            Event.EventType.AFib -> view?.setReportColor(
                    ContextCompat.getColor(context, R.color.color_atrial)
            )
            Event.EventType.Activity -> view?.setReportColor(
                    ContextCompat.getColor(context, R.color.color_activity)
            )
            Event.EventType.Unknown -> view?.setReportColor(Color.BLACK)
            Event.EventType.Pause -> view?.setReportColor(
                    ContextCompat.getColor(context, R.color.color_atrial)
            )
        }

    }

    /**
     * The index is a position in the shared list. If the list is not loaded yet, or the index
     * falls outside it, the display stays unchanged. Example: with 3 records, index 3 or -1 is
     * ignored and index 2 shows the last record.
     */
    override fun onCenterChanged(index: Int) {
        if (HistoryDetailPresenter.healthDataList == null) {
            return
        }
        if (index >= 0 && index < HistoryDetailPresenter.healthDataList!!.size) {
            var healthData = HistoryDetailPresenter.healthDataList!![index]
            showHealthData(healthData)
        }
    }

    override fun makePdf() {
        // The shared list may still be null here if the parent's load has not finished.
        showPasswordDialog(eventModel, HistoryDetailPresenter.healthDataList)
    }

    override fun openLearnMore() {
        var intent: Intent
        // AFib and Pause open their own sections of the learn-more page, and every other type
        // opens the page itself.
        if (eventModel.eventType == Event.EventType.AFib) {
            intent = AppWebSiteActivity.createIntent(
                    context,
                    "https://www.devicemaker.example/products/monitor/learnmore#atrial-fibrillation"
            )
        } else if (eventModel.eventType == Event.EventType.Pause) {
            intent = AppWebSiteActivity.createIntent(
                    context,
                    "https://www.devicemaker.example/products/monitor/learnmore#pause"
            )
        } else {
            intent = AppWebSiteActivity.createIntent(
                    context, "https://www.devicemaker.example/products/monitor/learnmore"
            )
        }
        view?.startActivity(intent)
    }

    override fun onCreate() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops bus posts from reaching a destroyed presenter and its view.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventEventInfoChanged(event: EventHolder) {

        // Matching on recordTime ignores posts for other records. The parent's post after loading
        // is when the list becomes available, so the ECG is drawn again here.
        if (eventModel.recordTime == event.event.recordTime) {
            eventModel = event.event
            updateEventInfo()
            showEcgData(HistoryDetailPresenter.healthDataList)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventNoteChanged(event: NoteHolder) {
        // Notes are applied without checking the event, and only the report text is refreshed, not
        // the ECG.
        eventModel.noteModel = event.note
        updateEventInfo()
    }

    override fun restoreArguments(bundle: Bundle) {
        eventModel = bundle.getParcelable<Parcelable>(HistoryDetailPresenter.EVENT_MODEL_KEY) as EventModel
    }

    /**
     * The sample rate is the point count of the first record, or ECG_MAX when the list is null or
     * empty or that record has no ECG. All records are then joined in list order. Example: 3
     * records of 250 points give a rate of 250 and 750 points; a null list gives an empty trace at
     * ECG_MAX.
     */
    private fun showEcgData(dataList: List<HealthData>?) {
        // samples per record, taken from the first record when there is one
        var data = dataList?.firstOrNull()
        var sampleRate = data?.ecg?.size ?: EventModel.ECG_MAX
        view?.setSampleRate(sampleRate)
        var tempData = ArrayList<Float>()
        dataList?.forEach { healthData ->
            healthData?.ecg?.forEach { point ->
                tempData.add(point)
            }
        }
        view?.showEcgPoints(tempData)
    }

    /**
     * On the first draw the shared list may still be null, so the trace stays empty until the
     * parent's EventHolder post arrives.
     */
    override fun initData() {
        super.initData()
        updateEventInfo()
        showEcgData(HistoryDetailPresenter.healthDataList)
    }

}
