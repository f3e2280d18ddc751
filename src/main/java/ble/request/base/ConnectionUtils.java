package ble.request.base;

import app.ble.connect.BleDeviceConnection;

/**
 * Static helpers only; the second initConnection also takes a connect listener.
 */
public final class ConnectionUtils {

    public static void initConnection(BleConnection connection) {
    }


    public static void initConnection(BleConnection connection, BleDeviceConnection.ConnectCallback listener){

    }


    public static void releaseConnection(BleConnection connection) {
    }

}
