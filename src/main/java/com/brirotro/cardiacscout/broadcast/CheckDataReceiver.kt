/*
 * Shows the check-data notification unless the device manager recorded data within the last five
 * minutes; a null last-record time always leads to the notification.
 */
package com.brirotro.cardiacscout.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.account.NotificationHelper
import app.device.connect.DeviceManager
import app.ui.util.Clock

/**
 * check last record time
 */

class CheckDataReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (DeviceManager.getInstance(context).lastRecordTime != null) {
            // The window is 5 * 60 * 1000 = 300000 ms. A record 200000 ms old returns early, while
            // one 400000 ms old falls through to the notification.
            if (Clock.now() - (DeviceManager.getInstance(context).lastRecordTime
                            ?: throw NullPointerException()) < 5 * 60 * 1000) {
                //5 minutes
                return
            }
        }
        NotificationHelper.getInstance(context).showCheckDataNotification()
    }
}
