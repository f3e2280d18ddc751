/*
 * Turns two Bluetooth system broadcasts into bus events: a pairing request becomes a
 * PairRequestEvent holding the device, and a bond state change becomes a BondStateEvent. Any other
 * action is ignored.
 */
package com.brirotro.sdk.common.ble.connect.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ble.connect.event.BondStateEvent;
import app.ble.connect.event.PairRequestEvent;
import app.protocol.codec.EventBusUtils;

/**
 * Posts pairing requests and bond state changes on the bus for the connections.
 */
public class BondStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches neither branch, because equals is called on the constant.
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            EventBusUtils.getDefaultBus().post(new PairRequestEvent(device));
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // The whole intent is passed along, so subscribers read the device and the new and
            // previous bond states from its extras themselves.
            EventBusUtils.getDefaultBus().post(new BondStateEvent().putExtra("intent", intent));
        }
    }
}
