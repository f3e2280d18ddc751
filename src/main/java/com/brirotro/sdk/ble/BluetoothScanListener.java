/*
 * Declares scan callbacks in which only onDeviceFound has to be implemented; onStart, onStop and
 * onError fall back to BluetoothScanListenerDefaults, which receives the listener itself.
 */
package com.brirotro.sdk.ble;

import android.support.annotation.Keep;

import app.sdk.core.common.ble.callback.BleCallback;

import ble.manager.BluetoothScanListenerDefaults;

import com.brirotro.sdk.model.Device;

@Keep
public interface BluetoothScanListener extends BleCallback {
    default void onStart() {
        BluetoothScanListenerDefaults.onStart(this);
    }

    default void onStop() {
        BluetoothScanListenerDefaults.onStop(this);
    }

    void onDeviceFound(Device device);

    default void onError(int errorCode, String errorMsg) {
        BluetoothScanListenerDefaults.onError(this, errorCode, errorMsg);
    }
}
