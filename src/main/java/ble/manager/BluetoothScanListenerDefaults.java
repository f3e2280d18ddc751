/*
 * Each method ignores the listener and its arguments and returns at once, for the start, stop and
 * error scan callbacks.
 */
package ble.manager;

import com.brirotro.sdk.ble.BluetoothScanListener;

// No-op default implementations of the BluetoothScanListener callbacks.
public final class BluetoothScanListenerDefaults {
    public static void onError(BluetoothScanListener listener, int code, String message) { }
    public static void onStop(BluetoothScanListener listener) { }
    public static void onStart(BluetoothScanListener listener) { }
}
