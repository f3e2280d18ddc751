package com.brirotro.sdk.ble;

import android.support.annotation.Keep;

import app.sdk.core.common.ble.callback.BleCallback;

import com.brirotro.sdk.model.Device;

@Keep
public interface BluetoothScanListener extends BleCallback {
    void onStart();

    void onStop();

    void onDeviceFound(Device device);

    void onError(int errorCode, String errorMsg);
}
