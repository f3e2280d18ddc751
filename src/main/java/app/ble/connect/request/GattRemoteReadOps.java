/*
 * Discovers services of the open link as a queued request: execute arms the timeout and starts
 * discovery, and onServicesDiscovered finishes with the number of services found or fails with
 * 3201.
 */
package app.ble.connect.request;

import android.bluetooth.BluetoothGatt;

import ble.request.base.BleRequest;
import ble.request.base.RequestCallback;
import ble.request.base.RequestOptions;

/**
 * Queued service discovery on the open link.
 */
public class GattRemoteReadOps extends BleRequest {

    public GattRemoteReadOps(String tag, RequestOptions options, ReadResultCallback callback) {
        super(tag, callback, options);
    }

    @Override
    public String getRequestName() {
        return "GattRemoteReadOps";
    }

    @Override
    public void execute() {
        startTimeout();
        // False means discovery did not start and the request fails at once instead of waiting for
        // its timeout.
        if (!getGatt().discoverServices()) {
            onError(3201, "discoverServices failed");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onError(3201, "discover status " + status);
            return;
        }
        // Captured before finish(); if null, the result goes nowhere.
        ReadResultCallback callback = (ReadResultCallback) requestCallback;
        finish();
        if (callback != null) {
            // Only the count of discovered services is passed, for example 4 when the device
            // exposes four services.
            callback.onComplete(gatt.getServices().size());
        }
    }

    public interface ReadResultCallback extends RequestCallback {
        void onComplete(int serviceCount);
    }
}
