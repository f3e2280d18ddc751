package com.brirotro.sdk.common.ble.exception;

/**
 * Codes of the Bluetooth runtime check (the GATT request codes are 31xx/32xx).
 */
public final class BleCode {
    public static final int BLUETOOTH_NOT_SUPPORTED = 3001;
    public static final int BLE_NOT_SUPPORTED = 3002;
    public static final int BLUETOOTH_NOT_ENABLED = 3003;
}
