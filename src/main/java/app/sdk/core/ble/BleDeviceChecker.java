package app.sdk.core.ble;

import com.brirotro.sdk.model.Device;

/**
 * Which advertised devices are the company's patches: their names start with "ECGRec_" or
 * "Vitalscout_" (the prefixes DeviceKeyUtil derives keys from).
 */
public final class BleDeviceChecker {
    public static boolean isAllowed(Device device) {
        String name = device == null ? null : device.getName();
        return name != null && (name.startsWith("ECGRec_") || name.startsWith("Vitalscout_"));
    }
}
