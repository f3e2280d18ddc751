package com.brirotro.sdk.ble.ota;

import com.brirotro.sdk.model.Device;

/**
 * Firmware update callbacks from OTAManager. Every method has an empty default body, so a listener
 * overrides only the ones it needs.
 */
public interface OTAListener {
    default void onStart(Device device) {
    }

    default void onDfuStart(Device device) {
    }

    default void onProgressChanged(Device device, int process) {
    }

    default void onComplete(Device device) {
    }

    default void onCancel(Device device) {
    }

    default void onError(Device device, int errorCode, String msg) {
    }
}
