package com.brirotro.sdk.common.ble.model;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Map;
import java.util.UUID;

/**
 * The services of a connected device, each with its characteristics, as found by service discovery.
 */
public class BleGattProfile {
    public final Map<UUID, Map<UUID, BluetoothGattCharacteristic>> services;

    public BleGattProfile(Map<UUID, Map<UUID, BluetoothGattCharacteristic>> services) {
        this.services = services;
    }
}
