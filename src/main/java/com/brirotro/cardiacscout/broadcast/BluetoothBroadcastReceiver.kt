package com.brirotro.cardiacscout.broadcast

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.model.BoolValue
import org.greenrobot.eventbus.EventBus

/**
 * Posts a [BoolValue] carrying whether Bluetooth is on when the adapter has turned on or off.
 */
class BluetoothBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED != intent.action) {
            return
        }
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> EventBus.getDefault().post(BoolValue(true))
            BluetoothAdapter.STATE_OFF -> EventBus.getDefault().post(BoolValue(false))
        }
    }
}
