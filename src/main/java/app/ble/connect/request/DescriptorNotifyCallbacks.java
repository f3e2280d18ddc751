/*
 * Reads the link's signal strength as a queued request: execute arms the timeout and asks the
 * stack, and onReadRemoteRssi finishes it with the value or fails with 3201.
 */
package app.ble.connect.request;

import android.bluetooth.BluetoothGatt;

import ble.request.base.BleRequest;
import ble.request.base.RequestCallback;
import ble.request.base.RequestOptions;

/**
 * Queued read of the link's remote RSSI.
 */
public class DescriptorNotifyCallbacks extends BleRequest {

    public DescriptorNotifyCallbacks(String tag, RequestOptions options, RssiCallback callback) {
        super(tag, callback, options);
    }

    @Override
    public String getRequestName() {
        return "DescriptorNotifyCallbacks";
    }

    @Override
    public void execute() {
        startTimeout();
        // False means the read was not started and no callback will follow.
        if (!getGatt().readRemoteRssi()) {
            onError(3201, "readRemoteRssi failed");
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onError(3201, "rssi status " + status);
            return;
        }
        // Captured before finish(); a null callback means the result is dropped.
        RssiCallback callback = (RssiCallback) requestCallback;
        finish();
        if (callback != null) {
            // status is always GATT_SUCCESS here, since failures went to onError above.
            callback.onComplete(rssi, status);
        }
    }

    public interface RssiCallback extends RequestCallback {
        void onComplete(int rssi, int status);
    }
}
