/*
 * Groups static methods that each take a BleConnection, one of them also a connection listener.
 */
package ble.request.base;

import app.ble.connect.BleConnectMaster;

public final class ConnectionUtils {

    public static void initConnection(BleConnection connection) {
    }


    public static void initConnection(BleConnection connection, BleConnectMaster.BleConnectCallback listener){

    }


    public static void releaseConnection(BleConnection connection) {
    }

}
