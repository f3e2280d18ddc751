/*
 * Fans each connection event (connecting, connected, disconnected, retry, state change, failure)
 * out to every non-null listener in the inherited callbacks list. Because it implements the same
 * callback interface, it can stand in wherever one listener is expected. Each listener gets its
 * own task posted to the inherited handler, so listeners run on that handler's thread, in list
 * order, not on the thread that raised the event.
 */
package app.ble.connect;

import app.sdk.device.core.ble.util.CallbackList;

/**
 * 连接状态回调事件做广播
 */
public class CallbackBroadcaster extends CallbackList<BleConnectMaster.BleConnectCallback> implements BleConnectMaster.BleConnectCallback {
    @Override
    public void onConnecting(final String name) {
        // Iteration happens on the caller's thread and only the listener call is deferred. Null
        // slots in the list are skipped.
        for (final BleConnectMaster.BleConnectCallback callback : callbacks) {
            if (callback != null) {
                // The name is captured as a final local, so each posted task sees the value from
                // the moment the event was raised.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnecting(name);
                    }
                });
            }
        }
    }

    @Override
    public void onConnected(final String name) {
        for (final BleConnectMaster.BleConnectCallback callback : callbacks) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnected(name);
                    }
                });
            }
        }
    }

    @Override
    public void onDisconnected(final String name) {
        for (final BleConnectMaster.BleConnectCallback callback : callbacks) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDisconnected(name);
                    }
                });
            }
        }
    }

    @Override
    public void onRetryConnect(final String name, final int retryCount, final int max, final long delay) {
        // All four retry values pass through unchanged; the broadcaster does no counting or
        // delaying of its own.
        for (final BleConnectMaster.BleConnectCallback callback : callbacks) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRetryConnect(name, retryCount, max, delay);
                    }
                });
            }
        }
    }

    @Override
    public void onStateChanged(final String name, final boolean success) {
        for (final BleConnectMaster.BleConnectCallback callback : callbacks) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStateChanged(name, success);
                    }
                });
            }
        }
    }

    @Override
    public void onFailed(final String name, final int internalErrorCode, final String des) {
        // The internal code and description are forwarded exactly as given.
        for (final BleConnectMaster.BleConnectCallback callback : callbacks) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed( name,  internalErrorCode,  des);
                    }
                });
            }
        }
    }
}
