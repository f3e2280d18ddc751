package app.ble.util;

import com.brirotro.sdk.common.utils.log.LogUtils;

/**
 * Log lines of the GATT connection layer, under one tag, through the SDK log switch.
 */
public final class BleLog {
    public static final String TAG = "BleConnect";

    public static void debug(String msg) {
        LogUtils.d(TAG, msg);
    }

    public static void info(String msg) {
        LogUtils.i(TAG, msg);
    }

    public static void error(String msg) {
        LogUtils.e(TAG, msg);
    }
}
