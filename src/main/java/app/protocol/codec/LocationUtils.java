/*
 * Reports whether device location is switched on, choosing the system query by API level. The
 * current method reads the LocationManager flag on API 28 and up, the secure location mode from
 * KitKat, and the allowed-providers setting below that. The deprecated method instead checks
 * whether the GPS or network provider is enabled.
 */
package app.protocol.codec;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Description: gps 定位工具类
 */
public class LocationUtils {

    /**
     * Settings.Secure key listing the allowed location providers, read below KitKat.
     */
    private static final String USER_DEFINED_OWNER_LOCATION_PROVIDERS = "location_providers_allowed";

    /**
     * 判断定位是否开启
     *
     * @return true表示开启
     */
    public static boolean isLocationEnabled2(Context context) {
        int locationMode;
        String locationProviders;
        boolean isEnabled;
        // On P and later, the LocationManager system service answers directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            isEnabled = locationManager.isLocationEnabled();

            return isEnabled;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // If the setting is missing, the catch counts the mode as off, so the method
                // returns false.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                locationMode = Settings.Secure.LOCATION_MODE_OFF;
            }
            //四种模式：高精度，低功耗，仅设备，关闭
            isEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            return isEnabled;
        } else {
            // On the oldest branch, a null or empty providers string means location is off.
            locationProviders = Settings.Secure.getString(context.getContentResolver(),
                    USER_DEFINED_OWNER_LOCATION_PROVIDERS);
            isEnabled = !TextUtils.isEmpty(locationProviders);
            return isEnabled;
        }
    }

    /**
     * 判断 GPS 或网络定位是否开启，出错时返回 false
     */
    @Deprecated
    public static boolean isLocationEnabledLegacy(Context context) {
        boolean gpsEnabled;
        boolean networkEnabled;
        // Any exception, including a missing service, makes the method return false.
        try {
            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = locationManager.
                    isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.
                    isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Either provider being enabled counts as on.
            return (gpsEnabled || networkEnabled);
        } catch (Exception e) {
            return false;
        }
    }
}
