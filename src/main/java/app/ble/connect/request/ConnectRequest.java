/*
 * Finishes a connect by discovering the services of the open link: execute arms the timeout and
 * starts discovery, and onServicesDiscovered either fails with 3101 or finishes and calls the
 * listener's onReady.
 */
package app.ble.connect.request;

import android.bluetooth.BluetoothGatt;

import ble.request.base.BleRequest;
import ble.request.base.RequestCallback;
import ble.request.base.RequestOptions;

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;

/**
 * The last step of a connect: discovers the services of the open link and reports the link ready
 * (or the error) to the listener, within the connect timeout.
 */
public class ConnectRequest extends BleRequest {
    public final Listener listener;

    public ConnectRequest(String address, RequestOptions options, Listener listener) {
        super(address, listener, options);
        this.listener = listener;
    }

    /**
     * Replaces the request's timeout with the connect timeout; a null options object keeps the
     * value the request already had.
     */
    public void setOptions(BleConnectOptions connectOptions) {
        if (connectOptions != null) {
            timeoutMs = connectOptions.getConnectTimeout();
        }
    }

    @Override
    public String getRequestName() {
        return "ConnectRequest";
    }

    @Override
    public void execute() {
        startTimeout();
        // A false return means discovery never started, so no callback will come and the request
        // fails at once.
        if (!getGatt().discoverServices()) {
            onError(3101, "discoverServices failed");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onError(3101, "service discovery status " + status);
            return;
        }
        // A null requestCallback is treated as cancelled; the check is made before finish() so the
        // result depends on the state when the reply arrived.
        boolean cancelled = requestCallback == null;
        finish();
        if (!cancelled) {
            // The listener field is called rather than requestCallback.
            listener.onReady();
        }
    }

    public interface Listener extends RequestCallback {
        void onReady();
    }
}
