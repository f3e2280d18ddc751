package app.ble;

import java.util.UUID;

/**
 * The patch's GATT layout, defined once: a UART-style service with a write characteristic for
 * command frames and a notify characteristic for replies and the data stream, plus the device
 * information service whose strings the info and version commands read.
 */
public final class BleUuids {
    public static final UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID writeUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID characteristicUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /** Model number string: the device-info fields joined by ';'. */
    public static final UUID deviceInfoUuid = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    /** Firmware revision string: "fw;hw". */
    public static final UUID versionUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
}
