/*
 * Processes sample data and device events one message at a time on the looper it is built with:
 * what 1 carries a SampleData and what 2 an Event. Each sample goes to AppCore, becomes HealthData
 * for DeviceManager when the lead is on, sets the lead state for live samples and advances the
 * shared flash upload count for flash samples. Each non-demo event goes to AppCore and, unless it
 * is a Pause, is stored or confirmed through SyncDataSource.
 */
package app.device.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.account.AccountManager
import app.base.error.ApiError
import app.core.AppCore
import app.database.SyncDataSource
import app.device.connect.DeviceManager
import app.pager.ValueListener
import com.brirotro.cardiacscout.device.FlashState
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.sdk.model.Event
import com.brirotro.sdk.model.SampleData

class DataHandler(looper: Looper, val context: Context) : Handler(looper) {
    private var lastTime: Long? = null
    private var counter: Int = 0

    /**
     * Clears lastTime and counter; DataReceiver.reset forwards here.
     */
    fun reset() {
        lastTime = null
        counter = 0
    }

    /**
     * Any other what value is ignored, and obj must match the type named for its code or the cast
     * throws.
     */
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // 1: sample data, 2: event
        when(msg?.what) {
            1-> {
                handleSampleData(msg.obj as SampleData)
            }
            2-> {
                handleEvent(msg.obj as Event)
            }
        }
    }

    private fun handleSampleData(data: SampleData) {
        AppCore.getInstance(context).handleSampleData(data)
        // Every sample must carry a Boolean under leadOn, or this cast throws.
        val leadOn = data.getData("leadOn") as Boolean
        val flash = data.getData("flash") as Boolean?
        val time = data.getData("time") as Long?
        if (leadOn) {
            // These returns leave the whole method, so without an account or a connected device a
            // lead-on sample also skips the lead state and flash count steps below.
            val account = AccountManager.getCurrentAccount(context) ?: return
            val device = BaseDeviceManager.getConnectedDevice() ?: return
            val healthData = HealthData(account, device, data)
            if (flash == false) {
                DeviceManager.getInstance(context).onHealthData(healthData)
            }
        }
        // Only samples with flash false set the lead state; flash samples leave it unchanged.
        if (flash == false) {
            if (leadOn) {
                DeviceManager.getInstance(context).setLeadOn(true)
            } else {
                DeviceManager.getInstance(context).setLeadOn(false)
            }
        }
        if (flash!!) {
            // Flash samples are counted until the upload is marked complete. Example: with
            // uploadedCount 100 and totalCount 99, the count goes to 100 and progress is
            // published, then 100 >= 100 marks it complete and publishes again. With uploadedCount
            // 0 this path never completes, but DataReceiver.onFlashUploadFinish can.
            if (BaseDeviceManager.getFlashState().uploadState != FlashState.UploadState.Compledted) {
                BaseDeviceManager.getFlashState().totalCount += 1
                DeviceManager.getInstance(context).publishFlashState(BaseDeviceManager.getFlashState())
                val s = "progress:" + BaseDeviceManager.getFlashState().totalCount
                if (BaseDeviceManager.getFlashState().uploadedCount > 0 && BaseDeviceManager.getFlashState().totalCount >= BaseDeviceManager.getFlashState().uploadedCount) {
                    BaseDeviceManager.getFlashState().markCompleted()
                    DeviceManager.getInstance(context).publishFlashState(BaseDeviceManager.getFlashState())
                }
            }
        }
    }

    private fun handleEvent(event: Event) {

        // Demo mode drops events before AppCore or storage sees them.
        if (app.config2.AppConstants.isDemoModeEnabled()) {

            return
        }
        AppCore.getInstance(context).handleEvent(event)
        // AppCore still receives Pause events; only storage is skipped for them.
        if (event.eventType== Event.EventType.Pause) {
            return
        }
        val account = AccountManager.getCurrentAccount(context) ?: return
        val device = BaseDeviceManager.getConnectedDevice() ?: return
        // Only lead-on samples are kept: an event with three samples, two of them lead-on, stores
        // two HealthData.
        val d = arrayListOf<HealthData>()
        event.dataList.forEach {
            val data = it as SampleData
            val leadOn = data.getData("leadOn") as Boolean
            if (leadOn) {
                d.add(HealthData(account, device, data))
            }
        }
        // With no stored match, the event is marked and AFib or Pause is reported. A match gets
        // the new end time and is confirmed as synced. Lookup errors are ignored.
        SyncDataSource.getInstance(context).getEventById(null, event.eventId, object:ValueListener<EventModel>{
            override fun onValue(m: EventModel?) {
                if (m == null) {
                    val eventModel = EventModel(
                        account,
                        event.device,
                        event.eventType,
                        event.startTime,
                        event.endTime,
                        event.avgHeartRate.toInt(),
                        d,
                        event.extras
                    )
                    SyncDataSource.getInstance(context).markEvent(null, eventModel,null)
                    if (eventModel.eventType == Event.EventType.AFib || eventModel.eventType == Event.EventType.Pause) {
                        DeviceManager.getInstance(context).onEvent(eventModel)
                    }
                } else {
                    m.endTime = event.endTime
                    m.sync = true
                    SyncDataSource.getInstance(context).confirmEvent(null, m,null)
                }


            }
            override fun onError(error: ApiError) {
            }
        })

    }

}
