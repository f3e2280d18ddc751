/*
 * Holds fixed connect settings copied from a mutable Builder when build runs, so later Builder
 * changes do not reach options already built. Without setters the defaults are one attempt, 30 s
 * per attempt and no automatic reconnect. VitalClient's reconnect monitor overrides them with
 * autoConnect, 3 attempts and 10 s.
 */
package com.brirotro.sdk.common.ble.connect;

/**
 * How a GATT connect runs: attempts (-1 for no limit), the timeout of one attempt, and whether a
 * link lost without being asked for is connected again.
 */
public class BleConnectOptions {
    public final int connectRetry;
    public final long connectTimeout;
    public final boolean autoConnect;

    /**
     * Public, so a Builder can also be passed in directly instead of calling build.
     */
    public BleConnectOptions(Builder builder) {
        this.connectRetry = builder.connectRetry;
        this.connectTimeout = builder.connectTimeout;
        this.autoConnect = builder.autoConnect;
    }

    public int getConnectRetry() {
        return connectRetry;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public static class Builder {
        public int connectRetry = 1;
        public long connectTimeout = 30000;
        public boolean autoConnect = false;

        public Builder setConnectRetry(int retry) {
            this.connectRetry = retry;
            return this;
        }

        public Builder setConnectTimeout(long timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public BleConnectOptions build() {
            return new BleConnectOptions(this);
        }
    }
}
