package com.brirotro.sdk.base.connect;

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;

/**
 * How the reconnect monitor works: the connect options of a resumed connect, the gap between two
 * resume rounds, and how long a connected patch may send nothing before it is queried.
 */
public class ConnectResumeStrategy {
    public final BleConnectOptions options;
    public final long retryGapTime;
    public final long dataReceiveTimeOut;

    public ConnectResumeStrategy(BleConnectOptions options, long retryGapTime, long dataReceiveTimeOut) {
        this.options = options;
        this.retryGapTime = retryGapTime;
        this.dataReceiveTimeOut = dataReceiveTimeOut;
    }

    public BleConnectOptions getOptions() {
        return options;
    }

    public long getRetryGapTime() {
        return retryGapTime;
    }

    public long getDataReceiveTimeOut() {
        return dataReceiveTimeOut;
    }
}
