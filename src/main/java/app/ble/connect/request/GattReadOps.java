/*
 * Reads one characteristic as a queued request: execute finds it, arms the timeout and starts the
 * read, and onCharacteristicRead finishes the request and passes on the value or only the
 * completion. A missing characteristic fails with 3205, a refused read or bad status with 3201.
 */
package app.ble.connect.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import ble.request.base.BleRequest;
import ble.request.base.RequestCallback;
import ble.request.base.RequestOptions;

import java.util.UUID;

/**
 * Queued read of a characteristic. With useCallback the value read is handed to the callback,
 * otherwise only the completion.
 */
public class GattReadOps extends BleRequest {
    public final UUID serviceUUID;
    public final UUID characterUUID;
    public final boolean useCallback;

    public GattReadOps(String tag, RequestOptions options, ReadCallback callback, UUID serviceUUID, UUID characterUUID, boolean useCallback) {
        super(tag, callback, options);
        this.serviceUUID = serviceUUID;
        this.characterUUID = characterUUID;
        this.useCallback = useCallback;
    }

    @Override
    public String getRequestName() {
        return "GattReadOps";
    }

    @Override
    public void execute() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characterUUID);
        // Checked before the timeout is armed, so a missing characteristic fails immediately.
        if (characteristic == null) {
            onError(3205, "characteristic not found: " + characterUUID);
            return;
        }
        startTimeout();
        // False means the stack did not start the read and no callback will come.
        if (!getGatt().readCharacteristic(characteristic)) {
            onError(3201, "readCharacteristic failed");
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Replies for other characteristics are ignored; the service UUID is not compared.
        if (!characterUUID.equals(characteristic.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onError(3201, "read status " + status);
            return;
        }
        // Kept in a local before finish(); a null callback drops the result.
        ReadCallback callback = (ReadCallback) requestCallback;
        finish();
        if (callback != null) {
            // With useCallback false the callback gets null even though the read succeeded.
            callback.onComplete(useCallback ? characteristic.getValue() : null);
        }
    }

    public interface ReadCallback extends RequestCallback {
        void onComplete(byte[] value);
    }
}
