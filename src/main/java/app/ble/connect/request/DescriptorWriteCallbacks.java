/*
 * Writes a given value to one descriptor as a queued request: execute looks up the characteristic
 * and its descriptor, stores the value, arms the timeout and starts the write, and
 * onDescriptorWrite finishes on success or fails with 3201. A missing characteristic or descriptor
 * fails with 3205 before anything is sent.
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
 * Queued write of one descriptor of a characteristic.
 */
public class DescriptorWriteCallbacks extends BleRequest {
    public final UUID serviceUUID;
    public final UUID characterUUID;
    public final UUID descriptorUUID;
    public final byte[] value;

    public DescriptorWriteCallbacks(String tag, RequestOptions options, DescriptorWriteCallback callback, UUID serviceUUID, UUID characterUUID, UUID descriptorUUID, byte[] value) {
        super(tag, callback, options);
        this.serviceUUID = serviceUUID;
        this.characterUUID = characterUUID;
        this.descriptorUUID = descriptorUUID;
        this.value = value;
    }

    @Override
    public String getRequestName() {
        return "DescriptorWriteCallbacks";
    }

    @Override
    public void execute() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characterUUID);
        // A missing characteristic and a missing descriptor both end up as a null descriptor and
        // share the 3205 error.
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(descriptorUUID);
        if (descriptor == null) {
            onError(3205, "descriptor not found: " + descriptorUUID);
            return;
        }
        // The value is set on the descriptor object just before the write, which sends the
        // descriptor's current value.
        descriptor.setValue(value);
        startTimeout();
        // A false return means nothing was queued by the stack, so the request fails at once
        // instead of waiting for its timeout.
        if (!getGatt().writeDescriptor(descriptor)) {
            onError(3201, "writeDescriptor failed");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only the descriptor UUID is compared, not the characteristic it belongs to.
        if (!descriptorUUID.equals(descriptor.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onError(3201, "descriptor write status " + status);
            return;
        }
        // Taken before finish(); if null, the success is not reported to anyone.
        DescriptorWriteCallback callback = (DescriptorWriteCallback) requestCallback;
        finish();
        if (callback != null) {
            callback.onComplete();
        }
    }

    public interface DescriptorWriteCallback extends RequestCallback {
        void onComplete();
    }
}
