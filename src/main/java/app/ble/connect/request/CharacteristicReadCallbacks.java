/*
 * Turns a characteristic's notifications on or off as one queued request: execute sets the local
 * notification flag, picks the client configuration value, arms the timeout and writes the
 * descriptor, and onDescriptorWrite finishes the request once the matching write succeeds. Missing
 * characteristic or descriptor fails with 3205, a refusal by the stack or a failed write status
 * fails with 3201.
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
 * Queued switch of a characteristic's notifications on or off: the local flag, then the client
 * configuration descriptor (indication value when the characteristic only indicates).
 */
public class CharacteristicReadCallbacks extends BleRequest {
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902) defined by the
     * Bluetooth GATT specification.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final UUID serviceUUID;
    public final UUID characterUUID;
    public final boolean enable;

    public CharacteristicReadCallbacks(String tag, RequestOptions options, IndicateCallback callback, UUID serviceUUID, UUID characterUUID, boolean enable) {
        super(tag, callback, options);
        this.serviceUUID = serviceUUID;
        this.characterUUID = characterUUID;
        this.enable = enable;
    }

    @Override
    public String getRequestName() {
        return "CharacteristicReadCallbacks";
    }

    @Override
    public void execute() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characterUUID);
        if (characteristic == null) {
            onError(3205, "characteristic not found: " + characterUUID);
            return;
        }
        // The local flag is set first; without it the stack would not deliver the notifications
        // the descriptor write asks the device to send.
        if (!getGatt().setCharacteristicNotification(characteristic, enable)) {
            onError(3201, "setCharacteristicNotification failed");
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            onError(3205, "descriptor not found: " + CLIENT_CONFIG);
            return;
        }
        // Example: properties 0x20 (indicate only) AND 0x10 (notify) give 0, so indication is
        // enabled; properties 0x30 give 0x10, so notification is used.
        boolean indicateOnly = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
        if (!enable) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if (indicateOnly) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        // Armed before the write so a reply that never arrives still ends the request.
        startTimeout();
        if (!getGatt().writeDescriptor(descriptor)) {
            onError(3201, "writeDescriptor failed");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Ignores descriptor writes for other descriptors or for the same descriptor on another
        // characteristic.
        if (!CLIENT_CONFIG.equals(descriptor.getUuid())
                || !characterUUID.equals(descriptor.getCharacteristic().getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onError(3201, "descriptor write status " + status);
            return;
        }
        // The callback is taken before finish() runs; null means nobody is told.
        IndicateCallback callback = (IndicateCallback) requestCallback;
        finish();
        if (callback != null) {
            // Always true here, since any failure has already gone to onError.
            callback.onComplete(true);
        }
    }

    public interface IndicateCallback extends RequestCallback {
        void onComplete(boolean completed);
    }
}
