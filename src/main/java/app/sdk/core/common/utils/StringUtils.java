package app.sdk.core.common.utils;

import android.bluetooth.BluetoothAdapter;

/**
 * String checks of the BLE layer.
 */
public final class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * A Bluetooth address in the "AA:BB:CC:DD:EE:FF" form (upper case, as Android wants it).
     */
    public static boolean isValidMac(String mac) {
        return mac != null && BluetoothAdapter.checkBluetoothAddress(mac);
    }
}
