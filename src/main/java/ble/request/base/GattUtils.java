/*
 * Writes a characteristic outside the request queue and reports the result straight to the
 * callback.
 */
package ble.request.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.connect.BleConnectMaster;
import app.ble.connect.request.GattWriteNoResponseOps;

import java.util.UUID;

public final class GattUtils {

    public static void writeWithoutResponse(GattEventListener listener, UUID serviceUUID, UUID characterUUID, byte[] value, GattWriteNoResponseOps.CharacteristicWriteNoResponseCallback callback, boolean useWriteType) {
        // The listener must be a BleConnectMaster, or this cast throws ClassCastException.
        BleConnectMaster connection = (BleConnectMaster) listener;
        BluetoothGatt gatt = connection.getGatt();
        BluetoothGattCharacteristic characteristic = connection.getCharacteristic(serviceUUID, characterUUID);
        // A missing GATT also yields 3205, even though the message names only the characteristic.
        if (gatt == null || characteristic == null) {
            if (callback != null) {
                callback.onError(3205, "characteristic not found: " + characterUUID);
            }
            return;
        }
        // When false, the characteristic keeps whatever write type it already has.
        if (useWriteType) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        characteristic.setValue(value);
        boolean written = gatt.writeCharacteristic(characteristic);
        if (callback != null) {
            // true means the platform accepted the write, not that the device confirmed it.
            if (written) {
                callback.onComplete();
            } else {
                callback.onError(3201, "writeCharacteristic failed");
            }
        }
    }
}
