package app.account

import android.content.Context
import android.preference.PreferenceManager
import app.config2.AppConstants
import app.model.ActiveFlag
import app.model.DeviceHolder
import app.model.MutableFlag
import com.brirotro.cardiacscout.app.topview.TopFatherView
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.EventModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Manager class responsible for managing status views on all screens
 * [TopFatherView]
 *
 **/
class StatusViewManager {
    /**
     * The flags and the count live in the companion, so they hold for the whole process and not
     * per view. updateView replays them onto a view.
     */
    companion object {
        @Volatile
        private var sInstance: StatusViewManager? = null


        //flag indexes
        const val INDEX_BATTERY = 0
        const val INDEX_DISCONNECTION = 1
        const val INDEX_LOW_BATTERY = 2

        //alarm flags
        val alarmFlags = BooleanArray(3)

        var alertCount = 0


        /**
         * Only the application context is kept, so this process-long singleton never holds an
         * Activity.
         */
        @Synchronized
        fun getInstance(context: Context): StatusViewManager {
            if (sInstance == null) {
                synchronized(StatusViewManager::class.java) {
                    if (sInstance == null) {
                        sInstance = StatusViewManager(context.applicationContext)
                    }
                }
            }
            return sInstance!!
        }
    }

    //application context
    private val context: Context

    //list of status views
    private val views: MutableList<TopFatherView> = ArrayList()

    private constructor(context: Context) {
        this.context = context
        // The instance registers once here and stays subscribed for as long as it exists.
        EventBus.getDefault().register(this)
    }

    /**
     * Update the status view
     *
     * @param view the status view
     */
    fun updateView(view: TopFatherView) {
        // Despite its name, INDEX_BATTERY drives the event-detection count. Low battery has its
        // own flag, INDEX_LOW_BATTERY.
        if (alarmFlags[StatusViewManager.INDEX_BATTERY]) {
            view.setEventCount(alertCount)
        } else {
            view.hideEventDetection()
        }
        if (alarmFlags[StatusViewManager.INDEX_DISCONNECTION]) {
            view.showDisconnection()
        } else {
            view.hideDisconnection()
        }
        if (alarmFlags[StatusViewManager.INDEX_LOW_BATTERY]) {
            view.showBattery()
        } else {
            view.hideBattery()
        }

    }

    /**
     * Remove the status view
     *
     * @param view the status view to be removed
     */
    fun removeView(view: TopFatherView?) {
        if (view != null) {
            this.views.remove(view)
        }
    }

    /**
     * Add the status view
     *
     * @param view the status view
     */
    fun addView(view: TopFatherView?) {
        // Duplicates are kept. A view added twice is updated twice by every loop, and removeView
        // drops only one occurrence.
        if (view != null) {
            this.views.add(view)
        }
    }

    /**
     * Raises the event alarm
     */
    fun raiseBatteryAlarm() {
        alarmFlags[INDEX_BATTERY] = true
        // The count rises by one per event until resetBatteryAlarm sets it to 0. clearAlarms
        // lowers the flag but keeps the count.
        alertCount++
        for (view in views) {
            view.showEventDetection()
        }
    }

    /**
     * Clear all alarms on the status views
     */
    fun clearAlarms() {
        alarmFlags[INDEX_BATTERY] = false
        alarmFlags[INDEX_DISCONNECTION] = false
        alarmFlags[INDEX_LOW_BATTERY] = false

        for (view in views) {
            view.showDefault()
        }
    }

    /**
     * Reset the event alarm
     */
    fun resetBatteryAlarm() {
        alarmFlags[INDEX_BATTERY] = false
        alertCount = 0
        for (view in views) {
            view.hideEventDetection()
        }
    }

    /**
     * Set the disconnection state
     *
     * @param enable True if disconnection alarm needs to be set otherwise false
     */
    fun setDisconnectionAlarm(enable: Boolean) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(
                context)
        // With the preference off (it defaults to on), the flag and views stay untouched, even for
        // enable = false.
        if (preferences.getBoolean("notificationDisconnection", true)) {
            // Set the disconnection state
            alarmFlags[INDEX_DISCONNECTION] = enable
            for (view in views) {
                if (enable) {
                    view.showDisconnection()
                } else {
                    view.hideDisconnection()
                }
            }
        }

    }

    /**
     * Set the low battery state
     *
     * @param enable True if low battery alarm needs to be set otherwise false
     */
    fun setLowBatteryAlarm(enable: Boolean) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(
                context)
        if (preferences.getBoolean("notificationLowBattery", true)) {
            // Set the low battery state
            alarmFlags[INDEX_LOW_BATTERY] = enable
            for (view in views) {
                if (enable) {
                    view.showBattery()
                } else {
                    view.hideBattery()
                }
            }
        }

    }

    /**
     * Updates the lead state on all status views
     *
     * @param charging true if the lead is on otherwise false
     */
    fun setChargingState(charging: Boolean) {
        // All handlers run on the main thread, so views is iterated there. Adding or removing a
        // view from inside one of these loops would throw ConcurrentModificationException.
        for (view in views) {
            if (charging) {
                view.showDefaultMessage3()
            } else {
                view.showDefaultMessage2()
            }
        }
    }

    /**
     * Handles event model received from the event bus to raise an alarm
     *
     * @param event the event model
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventEventModel(event: EventModel) {
        // Events in demo or simulator mode never raise the alarm.
        if (!AppConstants.isDemoModeEnabled() && !AppConstants.isSimulatorEnabled()) {
            raiseBatteryAlarm()
        }
    }


    /**
     * Handles the connected event to clear the disconnection alarm
     *
     * @param event the connected event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventOnConnected(event: DeviceHolder) {
        setDisconnectionAlarm(false)
    }


    /**
     * Handles the disconnected event to clear alarms and raise the disconnection alarm
     *
     * @param event the disconnected event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventOnDisconnected(event: MutableFlag) {

        // Order matters. Every MutableFlag event first clears all three flags, including low
        // battery and events, and only then raises the disconnection alarm when enabled is false.
        clearAlarms()
        if (!event.enabled) {
            setDisconnectionAlarm(true)
        }

    }


    /**
     * Handles the low battery event to set the low battery alarm
     *
     * @param event the low battery event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventOnLowBattery(event: ActiveFlag) {
        setLowBatteryAlarm(event.active)
    }


    /**
     * Handles device info to update the lead state
     *
     * @param device the device model
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventPatchInfo(device: DeviceModel) {
        setChargingState(device.leadOn)
    }
}
