package com.brirotro.sdk.common.ble.listener;

/**
 * Told when the phone's Bluetooth adapter turns on or off.
 */
public interface BluetoothStateListener {
    void onBlutoothOpen();

    void onBlutoothClose();
}
