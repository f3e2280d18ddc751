/*
 * Declares the callbacks for scanning for and connecting to a Device. Every one of them is a
 * default method that forwards its arguments, with the listener itself first, to
 * BluetoothConnectListenerDefaults, so an implementer overrides only the events it needs. Because
 * the defaults live in that helper, changing what an unoverridden callback does means changing the
 * helper, not this interface.
 */
package com.brirotro.sdk.ble;

import app.sdk.core.common.ble.callback.BleCallback;

import ble.manager.BluetoothConnectListenerDefaults;

import com.brirotro.sdk.model.Device;

public interface BluetoothConnectListener extends BleCallback {

    default void onStartScan() {
        BluetoothConnectListenerDefaults.onStartScan(this);
    }

    default void onStopScan() {
        BluetoothConnectListenerDefaults.onStopScan(this);
    }


    default void onStart(Device device) {
        BluetoothConnectListenerDefaults.onStart(this, device);
    }

    default void onConnected(Device device) {
        BluetoothConnectListenerDefaults.onConnected(this, device);
    }

    default void onServiceReady(Device device) {
        BluetoothConnectListenerDefaults.onServiceReady(this, device);
    }

    default void onEnableNotify(Device device) {
        BluetoothConnectListenerDefaults.onEnableNotify(this, device);
    }

    default void onDeviceReady(Device device) {
        BluetoothConnectListenerDefaults.onDeviceReady(this, device);
    }

    default void onDisconnected(Device device, boolean closeDevice) {
        BluetoothConnectListenerDefaults.onDisconnected(this, device, closeDevice);
    }

    /**
     * Unlike the other connection callbacks, this one gets a device id string instead of a Device,
     * together with the retry counts and delay, all passed through unchanged.
     */
    default void onRetryConnect(String id, int retryCount, int totalCount, long delayTime) {
        BluetoothConnectListenerDefaults.onRetryConnect(this, id, retryCount, totalCount, delayTime);
    }

    default void onError(Device device, int code, String errorMsg) {
        BluetoothConnectListenerDefaults.onError(this, device, code, errorMsg);
    }

    default boolean onResume(Device device) {
        return BluetoothConnectListenerDefaults.onResume(this, device);
    }
}
