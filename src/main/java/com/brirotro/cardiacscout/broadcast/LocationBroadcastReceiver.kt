/*
 * Forwards location on/off changes to EventBus subscribers as a FlagValue carrying the current
 * state.
 */
package com.brirotro.cardiacscout.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.device.manager.BaseDeviceManager
import app.model.FlagValue
import org.greenrobot.eventbus.EventBus

class LocationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with a null or empty action is ignored. Any non-empty action posts an event.
        if (TextUtils.isEmpty(intent.action)) {
            return
        }
        // The state is read fresh from BaseDeviceManager, not taken from the intent.
        if (BaseDeviceManager.isLocationEnabled(context)) {
            EventBus.getDefault().post(FlagValue(true))
        } else {
            EventBus.getDefault().post(FlagValue(false))
        }
    }
}
