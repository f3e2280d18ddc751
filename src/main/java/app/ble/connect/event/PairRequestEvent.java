package app.ble.connect.event;

import android.bluetooth.BluetoothDevice;

/**
 * A pairing request from a device, posted by BondStateReceiver.
 */
public class PairRequestEvent {
    public final BluetoothDevice device;

    public PairRequestEvent(BluetoothDevice device) {
        this.device = device;
    }
}
