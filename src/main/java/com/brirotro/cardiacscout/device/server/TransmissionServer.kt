/*
 * Runs as a foreground service that keeps the device connection alive and links app-wide EventBus
 * messages to DeviceServiceController. onCreate creates the notification channel, registers with
 * EventBus, posts the ongoing notification and registers a broadcast receiver. onDestroy undoes
 * these steps. Each @Subscribe handler hands a device, an event, a Bluetooth-off signal, a logout
 * or a recording flag to the shared controller. onStartCommand reads optional extras that set the
 * log flag, save an account, or tell DeviceManager to connect or stop.
 */
package com.brirotro.cardiacscout.device.server

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import app.ui.util.NotificationHelper
import app.account.AccountManager
import app.config2.AppConstants
import app.device.connect.DeviceManager
import app.device.connect.DeviceServiceController
import app.model.ActiveFlag
import app.model.BoolValue
import app.model.BareMarker as LogoutEvent
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.SplashActivity
import com.brirotro.cardiacscout.broadcast.ServiceBroadcastReceiver
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.EventModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 该服务用来监听 设备连接的状态 **/
class TransmissionServer : Service() {

    /**
     * This receiver is registered in onCreate and unregistered in onDestroy, so both calls use
     * this same instance.
     */
    private val receiver = ServiceBroadcastReceiver()

    /**
     * Binding is handed to the shared controller. The controller returns the binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        return DeviceServiceController.getInstance(this).onBind(this);
    }

    override fun onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O onward. The id "TransmisstionID" must
        // match the one passed to createBuilder below, or the notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createChannel(
                this, "TransmisstionID", "Transmisstion",
                NotificationManager.IMPORTANCE_LOW, object : NotificationHelper.ChannelCallback {
                    override fun configure(channel: NotificationChannel) {
                        channel.setShowBadge(false)
                        channel.description = getString(R.string.notification_descripetion_transmission)

                    }

                })

        }

        // EventBus throws if the same subscriber is registered twice, so the check avoids a crash
        // if this runs again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // This is called from onCreate so the service goes to the foreground as soon as it starts.
        startForegroundNotification()

        registerScreenReceiver()
    }

    override fun onDestroy() {
        super.onDestroy();
        stopForegroundNotification()
        unregisterScreenReceiver();
        // This call has no isRegistered guard, which pairs it with the registration in onCreate.
        EventBus.getDefault().unregister(this)
    }

    /**
     * EventBus sends every posted DeviceModel here, and it is forwarded as the controller's
     * current device.
     */
    @Subscribe
    fun onEventPatchInfo(device: DeviceModel) {

        DeviceServiceController.getInstance(this).setDevice(device)
    }

    @Subscribe
    fun onEventEventData(eventData: EventModel) {

        DeviceServiceController.getInstance(this).setEvent(eventData)
    }

    /**
     * Only a disabled signal acts. An enabled signal is ignored, and reconnecting is left to other
     * code.
     */
    @Subscribe
    fun onEventBluetoothChanged(event: BoolValue) {

        if (!event.enabled) {
            DeviceServiceController.getInstance(this).disconnect()
        }

    }


    /**
     * On logout the service first disconnects, then calls onBleReady on the controller. The order
     * is disconnect first, then onBleReady.
     */
    @Subscribe
    fun onEventLoginOut(event: LogoutEvent) {

        DeviceServiceController.getInstance(this).disconnect()
        DeviceServiceController.getInstance(this).onBleReady()

    }

    /**
     * The flag's active value is passed straight to setRecording.
     */
    @Subscribe
    fun onEventOnLowBatteryChanged(event: ActiveFlag) {

        DeviceServiceController.getInstance(this).setRecording(event.active)
    }


    /**
     * This posts the Boolean itself, so subscribers that take a Boolean receive the new log
     * setting.
     */
    private fun postCurrentState() {
        EventBus.getDefault().post(AppConstants.logEnabled)
    }

    /**
     * The three extras are checked independently, so one intent can set logging, save an account
     * and run an action together.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // START_STICKY restarts can deliver a null intent, so each block checks for null first.
        if (intent != null && intent.hasExtra("value1")) {
            val enabled = intent.getBooleanExtra("value1", false)
            AppConstants.logEnabled = enabled
            postCurrentState()
        }
        if (intent != null && intent.hasExtra("user")) {
            val user = intent.getSerializableExtra("user")
            (user as? Account)?.apply {
                AccountManager.getInstance(this@TransmissionServer).saveAccount(this)
            }
        }


        if (intent != null && intent.hasExtra("action")) {
            // If the extra is missing, the default 0 matches no case and nothing happens. Action
            // 102 needs a DeviceModel extra named "device", or the cast throws.
            val action = intent.getIntExtra("action", 0)

            when (action) {

                102 -> {
                    DeviceManager.getInstance(applicationContext).connectTo(intent.getSerializableExtra("device") as DeviceModel)
                }
                103 -> {

                    DeviceManager.getInstance(applicationContext).onStop()
                }
            }

        }


        // If the process is killed, the system recreates the service and calls this again with a
        // null intent.
        return Service.START_STICKY
    }

    private fun registerScreenReceiver() {

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_USER_PRESENT)
        filter.addAction(Intent.ACTION_POWER_CONNECTED)
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        // The receiver hears user unlock and power connect or disconnect broadcasts.
        registerReceiver(receiver, filter)
    }

    private fun unregisterScreenReceiver() {
        unregisterReceiver(receiver)
    }


    private fun startForegroundNotification() {

        val notificationIntent = SplashActivity.create(this)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_IMMUTABLE is needed on newer Android versions. FLAG_UPDATE_CURRENT replaces the
        // extras of an existing PendingIntent with request code 1000.
        val pendingIntent = PendingIntent.getActivity(
            this,
            1000,
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notificationHelper: NotificationHelper = NotificationHelper(this)

        notificationHelper.createBuilder(
            R.mipmap.app_icon_small,
            "TransmisstionID",
            2
        )
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentTitle(getString(R.string.app_name))
            .setContentIntent(pendingIntent)
            .setContentText(getString(R.string.notification_service_bluetooth_trans_data))
        val notification = notificationHelper.buildNotification()
        // Id 1005 names this notification, so a later startForeground with the same id would
        // replace it.
        startForeground(1005, notification)
    }

    private fun stopForegroundNotification() {
        // Passing true also removes the notification.
        stopForeground(true)
    }

}
