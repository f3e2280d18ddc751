package app.sdk.device.core.ble.connect.callback;

/**
 * The life of one queued GATT request: run by the dispatcher, started, failed or finished.
 */
public interface RequestListener {
    void run(DispatcherCallback dispatcher);

    void onStart();

    void onError(int errorCode, String errorMsg);

    void finish();
}
