package app.sdk.device.core.ble.log;

import com.brirotro.sdk.common.utils.log.LogUtils;

/**
 * Log lines of the GATT request queue, through the SDK log switch.
 */
public final class BleLogger {
    public static final String TAG = "BleRequest";

    public static void debug(String msg) {
        LogUtils.d(TAG, msg);
    }

    public static void debug(Throwable throwable) {
        LogUtils.e(throwable);
    }

    public static void info(String msg) {
        LogUtils.i(TAG, msg);
    }
}
