/*
 * Static extension-style helpers that take a BleConnectCallback receiver and a device MAC for the
 * connecting, connected, retry and disconnected events; all four bodies are empty, so calls to
 * them do nothing.
 */
package app.ble.connect;

public final class BleConnectCallbacksKt {
    public static final void notifyConnecting(BleConnectMaster.BleConnectCallback $this$notifyConnecting, String mac) {
    }

    public static final void notifyConnected(BleConnectMaster.BleConnectCallback $this$notifyConnected, String mac) {
    }

    public static final void notifyRetryConnect(BleConnectMaster.BleConnectCallback $this$notifyRetryConnect, String mac, int totalCount, int curr, long timeout) {
    }

    public static final void notifyDisconnected(BleConnectMaster.BleConnectCallback $this$notifyDisconnected, String mac) {
    }
}
