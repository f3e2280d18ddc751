package app.ble.connect.event;

/**
 * The adapter's new state (BluetoothAdapter.STATE_*), posted by BluetoothStateReceiver.
 */
public class BluetoothStateEvent {
    public final int state;

    public BluetoothStateEvent(int state) {
        this.state = state;
    }
}
