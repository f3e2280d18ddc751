/*
 * Writes a value to one characteristic with response as a queued request: execute finds it, sets
 * write type and value, arms the timeout and starts the write, and onCharacteristicWrite finishes
 * on success or fails with 3201. A missing characteristic fails with 3205.
 */
package app.ble.connect.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import ble.request.base.BleRequest;
import ble.request.base.RequestCallback;
import ble.request.base.RequestOptions;

import java.util.UUID;

/**
 * Queued write of a characteristic, with response.
 */
public class GattWriteOps extends BleRequest {
    public final UUID serviceUUID;
    public final UUID characterUUID;
    public final byte[] value;

    public GattWriteOps(String tag, RequestOptions options, CharacteristicWriteCallback callback, UUID serviceUUID, UUID characterUUID, byte[] value) {
        super(tag, callback, options);
        this.serviceUUID = serviceUUID;
        this.characterUUID = characterUUID;
        this.value = value;
    }

    @Override
    public String getRequestName() {
        return "GattWriteOps";
    }

    @Override
    public void execute() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characterUUID);
        if (characteristic == null) {
            onError(3205, "characteristic not found: " + characterUUID);
            return;
        }
        // Write type default asks the device for a write response, which is what produces
        // onCharacteristicWrite for this request.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // The value is set on the characteristic object right before the write, since the write
        // sends the object's current value.
        characteristic.setValue(value);
        startTimeout();
        // A false return means the write was not queued by the stack, so no callback will arrive.
        if (!getGatt().writeCharacteristic(characteristic)) {
            onError(3201, "writeCharacteristic failed");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Write confirmations for other characteristics are ignored; the service is not compared.
        if (!characterUUID.equals(characteristic.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onError(3201, "write status " + status);
            return;
        }
        // Read before finish(); with a null callback the success is not reported.
        CharacteristicWriteCallback callback = (CharacteristicWriteCallback) requestCallback;
        finish();
        if (callback != null) {
            callback.onComplete();
        }
    }

    public interface CharacteristicWriteCallback extends RequestCallback {
        void onComplete();
    }
}
