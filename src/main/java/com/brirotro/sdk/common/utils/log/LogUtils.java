/*
 * Checks one volatile flag on every log call and forwards only enabled calls to the Logs
 * singleton. The single-argument forms use the SDK tag. The first time logging is turned on, a
 * logcat adapter is also registered, once per process.
 */
package com.brirotro.sdk.common.utils.log;

import app.log.LogcatAdapter;
import app.log.Logs;

/**
 * The SDK's log calls, written through app.log.Logs. Output is off until VitalClient.openLog turns
 * it on (closeLog turns it off again).
 */
public final class LogUtils {
    public static final String TAG = "VitalSdk";
    /**
     * Volatile, so a log call on any thread sees a change without locking.
     */
    public static volatile boolean enabled = false;
    /**
     * Read and written only inside the synchronized setEnabled, so concurrent first enables add
     * just one adapter. Disabling leaves the adapter in place, so a later enable does not add a
     * second one.
     */
    private static boolean adapterAdded = false;

    public static synchronized void setEnabled(boolean on) {
        enabled = on;
        if (on && !adapterAdded) {
            Logs.INSTANCE.addAdapter(new LogcatAdapter());
            adapterAdded = true;
        }
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg, Object... args) {
        if (enabled) Logs.INSTANCE.verbose(tag, msg, args);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg, Object... args) {
        if (enabled) Logs.logger.debug(tag, msg, args);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg, Object... args) {
        if (enabled) Logs.INSTANCE.info(tag, msg, args);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg, Object... args) {
        if (enabled) Logs.INSTANCE.warn(tag, msg, args);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg, Object... args) {
        if (enabled) Logs.INSTANCE.error(tag, msg, args);
    }

    public static void e(Throwable throwable) {
        // String.valueOf turns a null message into the text "null", so the call always gets a
        // string.
        if (enabled) Logs.INSTANCE.logWithCause(TAG, throwable, String.valueOf(throwable.getMessage()));
    }
}
