/*
 * Static no-op hooks for three connection events, each taking the callback and the device's
 * address; calling one changes nothing.
 */
package app.sdk.core.common.ble.connect;

import app.ble.connect.BleConnectMaster;

/**
 * Connection events a BleConnectCallback leaves alone: nothing happens.
 */
public final class ConnectCallbackDefaults {
    public static void onServiceReadyDefault(BleConnectMaster.BleConnectCallback callback, String mac) {
    }

    public static void onConnectedDefault(BleConnectMaster.BleConnectCallback callback, String mac) {
    }

    /**
     * Status, attempt count and timeout are accepted but ignored.
     */
    public static void onRetryConnectDefault(BleConnectMaster.BleConnectCallback callback, String mac, int status, int count, long timeout) {
    }
}
