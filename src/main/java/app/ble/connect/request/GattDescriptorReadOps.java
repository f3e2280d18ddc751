/*
 * Reads one descriptor as a queued request: execute finds the characteristic and descriptor, arms
 * the timeout and starts the read, and onDescriptorRead finishes with the descriptor's bytes or
 * fails with 3201. A missing characteristic or descriptor fails with 3205 without touching the
 * link.
 */
package app.ble.connect.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import ble.request.base.BleRequest;
import ble.request.base.RequestCallback;
import ble.request.base.RequestOptions;

import java.util.UUID;

/**
 * Queued read of one descriptor of a characteristic.
 */
public class GattDescriptorReadOps extends BleRequest {
    public final UUID serviceUUID;
    public final UUID characterUUID;
    public final UUID descriptorUUID;

    public GattDescriptorReadOps(String tag, RequestOptions options, DescriptorReadCallback callback, UUID serviceUUID, UUID characterUUID, UUID descriptorUUID) {
        super(tag, callback, options);
        this.serviceUUID = serviceUUID;
        this.characterUUID = characterUUID;
        this.descriptorUUID = descriptorUUID;
    }

    @Override
    public String getRequestName() {
        return "GattDescriptorReadOps";
    }

    @Override
    public void execute() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characterUUID);
        // Either lookup failing gives a null descriptor, so both cases share the 3205 error below.
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(descriptorUUID);
        if (descriptor == null) {
            onError(3205, "descriptor not found: " + descriptorUUID);
            return;
        }
        // The timeout starts before the read so a lost reply still ends the request.
        startTimeout();
        if (!getGatt().readDescriptor(descriptor)) {
            onError(3201, "readDescriptor failed");
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Reads of other descriptors are ignored and leave the request waiting.
        if (!descriptorUUID.equals(descriptor.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onError(3201, "descriptor read status " + status);
            return;
        }
        DescriptorReadCallback callback = (DescriptorReadCallback) requestCallback;
        finish();
        if (callback != null) {
            // The bytes come from the descriptor object, which holds the value just read.
            callback.onComplete(descriptor.getValue());
        }
    }

    public interface DescriptorReadCallback extends RequestCallback {
        void onComplete(byte[] value);
    }
}
