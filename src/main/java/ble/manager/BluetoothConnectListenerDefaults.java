/*
 * Each static method takes a BluetoothConnectListener plus that callback's arguments, ignores all
 * of them and returns at once, touching no shared state.
 */
package ble.manager;

import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.model.Device;

// No-op default implementations of the BluetoothConnectListener callbacks.
public final class BluetoothConnectListenerDefaults {
    public static void onConnected(BluetoothConnectListener listener, Device device) { }
    public static void onDisconnected(BluetoothConnectListener listener, Device device, boolean flag) { }
    public static void onError(BluetoothConnectListener listener, Device device, int code, String message) { }
    public static void onRetryConnect(BluetoothConnectListener listener, String deviceId, int current, int total, long delay) { }
    public static void onDeviceReady(BluetoothConnectListener listener, Device device) { }
    /**
     * Answers false for every device, null included, because no argument is read.
     */
    public static boolean onResume(BluetoothConnectListener listener, Device device) { return false; }
    public static void onEnableNotify(BluetoothConnectListener listener, Device device) { }
    public static void onStartScan(BluetoothConnectListener listener) { }
    public static void onStopScan(BluetoothConnectListener listener) { }
    public static void onServiceReady(BluetoothConnectListener listener, Device device) { }
    public static void onStart(BluetoothConnectListener listener, Device device) { }
}
