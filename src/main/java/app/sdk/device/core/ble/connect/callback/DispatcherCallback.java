package app.sdk.device.core.ble.connect.callback;

import ble.request.base.BleRequest;

/**
 * Told by a request when it is done, so the dispatcher can start the next one.
 */
public interface DispatcherCallback {
    void onRequestFinished(BleRequest request);
}
