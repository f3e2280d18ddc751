/*
 * Runs the same guard chain as the client receiver: the connection state must be UnConnect, and
 * Bluetooth, BLE support and location must all be available. It then calls onStop on
 * DeviceManager, and only when an account is signed in and that manager holds a device.
 */
package com.brirotro.cardiacscout.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.account.AccountManager
import app.device.connect.DeviceManager
import app.device.manager.BaseDeviceManager
import app.device.manager.ConnectionState

class ServiceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (BaseDeviceManager.connectState() != ConnectionState.UnConnect) {
            return
        }
        if (!BaseDeviceManager.isBluetoothEnabled(context)) {
            return
        }
        if (!BaseDeviceManager.isBleSupported(context)) {
            return
        }
        if (!BaseDeviceManager.isLocationEnabled(context)) {
            return
        }

        // This uses DeviceManager from app.device.connect, so both the device lookup and onStop go
        // to that same singleton.
        if (AccountManager.getCurrentAccount(context) != null) {
            val client = DeviceManager.getInstance(context).device
            if (client != null) {
                DeviceManager.getInstance(context).onStop()
            }
        }
    }
}
