package app.sdk.core.common.ble.callback;

/**
 * Common type of the SDK's Bluetooth listeners (scan and connect).
 */
public interface BleCallback {
}
