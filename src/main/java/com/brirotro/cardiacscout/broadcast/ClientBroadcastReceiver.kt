/*
 * Reacts to a broadcast only while the connection state is UnConnect, Bluetooth is enabled, BLE is
 * supported and location is enabled. In that case, if an account is signed in and
 * BluetoothDeviceManager holds a device, it tells the DeviceServiceClient instance to hide its
 * loading state. The intent's contents are never read.
 */
package com.brirotro.cardiacscout.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.account.AccountManager
import app.device.manager.BaseDeviceManager
import app.device.manager.ConnectionState
import app.device.service.BluetoothDeviceManager
import app.device.service.DeviceServiceClient

class ClientBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Each guard returns early, so the later checks and the final call run only when all of
        // them pass.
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

        // With no current account, or with no device, the receiver does nothing.
        if (AccountManager.getCurrentAccount(context) != null) {
            val client = BluetoothDeviceManager.getInstance(context).device
            if (client != null) {
                DeviceServiceClient.FACTORY.getInstance(context).hideLoading()
            }
        }
    }
}
