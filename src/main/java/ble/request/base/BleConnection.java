package ble.request.base;

import app.ble.connect.BleDeviceConnection;

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;

/**
 * The listener can come with connect or be set later through setListener.
 */
public interface BleConnection {

    void connect(BleConnectOptions options, BleDeviceConnection.ConnectCallback listener);

    void disconnect();

    void release();

    void setListener(BleDeviceConnection.ConnectCallback listener);

    boolean isConnected();

    boolean isBusy();


}
