/*
 * Describes one stage of a patch connection: each factory calls create with the id and one ON_
 * constant, and create resolves the BluetoothDevice for the id when it is a valid address. The
 * disconnect and error factories add their own fields on top; on the other states firm stays
 * false, code 0 and message null.
 */
package app.ble.event;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * One stage of a patch connection, posted on the default bus by app.ble.BleManager: state is one
 * of the ON_ constants; firm is set for a disconnect that forgets the patch, code and message for
 * an error.
 */
public class ConnectEvent {
    public static final String ON_START = "ON_START";
    public static final String ON_CONNECTED = "ON_CONNECTED";
    public static final String ON_SERVICE_READY = "ON_SERVICE_READY";
    public static final String ON_ENABLE_NOTIFY = "ON_ENABLE_NOTIFY";
    public static final String ON_DEVICE_READY = "ON_DEVICE_READY";
    public static final String ON_DISCONNECTED = "ON_DISCONNECTED";
    public static final String ON_ERROR = "ON_ERROR";

    /**
     * The id the connection was started with; kept even when no device could be resolved from it.
     */
    public String id;
    /**
     * Null when there is no adapter or the id is not a valid address.
     */
    public BluetoothDevice device;
    public String state;
    /**
     * Only set by createDisconnectedEvent.
     */
    public boolean firm;
    /**
     * Only set by createErrorEvent, together with message.
     */
    public int code;
    public String message;

    private static ConnectEvent create(String id, String state) {
        ConnectEvent event = new ConnectEvent();
        event.id = id;
        event.state = state;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress accepts only the upper-case "AA:BB:CC:DD:EE:FF" form, so a
        // lower-case or non-address id leaves device null rather than throwing from
        // getRemoteDevice.
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(id)) {
            event.device = adapter.getRemoteDevice(id);
        }
        return event;
    }

    public static ConnectEvent createStartEvent(String id) {
        return create(id, ON_START);
    }

    public static ConnectEvent createConnectedEvent(String id) {
        return create(id, ON_CONNECTED);
    }

    public static ConnectEvent createServiceReadyEvent(String id) {
        return create(id, ON_SERVICE_READY);
    }

    public static ConnectEvent createEnableNotifyEvent(String id) {
        return create(id, ON_ENABLE_NOTIFY);
    }

    public static ConnectEvent createDeviceReadyEvent(String id) {
        return create(id, ON_DEVICE_READY);
    }

    public static ConnectEvent createDisconnectedEvent(String id, boolean firm) {
        // Built through create so it carries the same id and device resolution as the other
        // stages.
        ConnectEvent event = create(id, ON_DISCONNECTED);
        event.firm = firm;
        return event;
    }

    /**
     * code and message are copied as given; no check is made on their values.
     */
    public static ConnectEvent createErrorEvent(String id, int code, String message) {
        ConnectEvent event = create(id, ON_ERROR);
        event.code = code;
        event.message = message;
        return event;
    }
}
