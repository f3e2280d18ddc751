/*
 * Declares one link's lifecycle: connect with options and a listener, disconnect, release, swap
 * the listener, and report whether it is connected or busy.
 */
package ble.request.base;

import app.ble.connect.BleConnectMaster;

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;

public interface BleConnection {

    void connect(BleConnectOptions options, BleConnectMaster.BleConnectCallback listener);

    void disconnect();

    void release();

    void setListener(BleConnectMaster.BleConnectCallback listener);

    boolean isConnected();

    boolean isBusy();


}
