package app.sdk.core.common.ble.connect.defaults;

import app.ble.connect.request.CharacteristicReadCallbacks;

/**
 * The start of a notification switch needs no action by default.
 */
public final class IndicateCallbackDefaults {
    public static void onStartDefault(CharacteristicReadCallbacks.IndicateCallback callback) {
    }
}
