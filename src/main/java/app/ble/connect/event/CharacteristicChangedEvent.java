package app.ble.connect.event;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One notification from a connected device, with the bytes it carried.
 */
public class CharacteristicChangedEvent {
    public BluetoothDevice device;
    public BluetoothGattCharacteristic characteristic;
    public byte[] value;
}
