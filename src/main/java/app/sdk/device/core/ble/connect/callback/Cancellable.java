/*
 * Declares one no-argument cancel method with no result.
 */
package app.sdk.device.core.ble.connect.callback;

public interface Cancellable {
    void cancel();
}
