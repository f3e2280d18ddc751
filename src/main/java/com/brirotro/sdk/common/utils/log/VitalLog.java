package com.brirotro.sdk.common.utils.log;

/**
 * Older name of the SDK log: printE writes an error line through LogUtils.
 */
public final class VitalLog {
    public static void printE(String msg) {
        LogUtils.e(msg);
    }
}
