/*
 * Asks for a larger MTU as a queued request: execute arms the timeout and sends the request, and
 * onMtuChanged finishes with the agreed size or fails with 3201.
 */
package app.ble.connect.request;

import android.bluetooth.BluetoothGatt;

import ble.request.base.BleRequest;
import ble.request.base.RequestCallback;
import ble.request.base.RequestOptions;

/**
 * Queued MTU request (API 21+).
 */
public class MtuOps extends BleRequest {
    public final int mtu;

    public MtuOps(String tag, RequestOptions options, MtuCallback callback, int mtu) {
        super(tag, callback, options);
        this.mtu = mtu;
    }

    @Override
    public String getRequestName() {
        return "MtuOps";
    }

    @Override
    public void execute() {
        startTimeout();
        // False means the request was not sent and no onMtuChanged will follow.
        if (!getGatt().requestMtu(mtu)) {
            onError(3201, "requestMtu failed");
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onError(3201, "mtu status " + status);
            return;
        }
        MtuCallback callback = (MtuCallback) requestCallback;
        finish();
        if (callback != null) {
            // Reports the MTU from the callback, which is the negotiated size and may be lower
            // than the one asked for.
            callback.onComplete(mtu);
        }
    }

    public interface MtuCallback extends RequestCallback {
        void onComplete(int mtu);
    }
}
