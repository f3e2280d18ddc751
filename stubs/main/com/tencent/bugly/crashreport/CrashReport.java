// Stand-in for Tencent Bugly's crash reporting service (not served). It keeps the two settings the app
// makes and sends nothing anywhere.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    private static boolean developmentDevice;
    private static boolean initialized;

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
        developmentDevice = isDevelopmentDevice;
    }

    public static void initCrashReport(Context context) {
        initialized = true;
    }
}
