package com.brirotro.sdk.ble;

import app.sdk.core.common.ble.callback.BleCallback;

import com.brirotro.sdk.model.Device;

/**
 * Callbacks for one connection attempt, from scanning through service discovery and notification
 * setup to ready, retry, error or disconnect.
 */
public interface BluetoothConnectListener extends BleCallback {

    void onStartScan();

    void onStopScan();


    void onStart(Device device);

    void onConnected(Device device);

    void onServiceReady(Device device);

    void onEnableNotify(Device device);

    void onDeviceReady(Device device);

    void onDisconnected(Device device, boolean closeDevice);

    void onRetryConnect(String id, int retryCount, int totalCount, long delayTime);

    void onError(Device device, int code, String errorMsg);

    boolean onResume(Device device);
}
