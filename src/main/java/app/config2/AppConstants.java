/*
 * Holds the app's shared fixed values: permission-name arrays, string keys and type tags, numeric
 * error, event and message codes, web addresses, a timeout and a ten-minute span. It also holds
 * two mutable static settings, the upload folder name and a logging switch. Static helpers check
 * input text and counts, read a language flag from resources, and report fixed feature switches.
 * Every member is static, so callers never need the INSTANCE object.
 */
package app.config2;

import android.content.Context;

import com.brirotro.cardiacscout.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppConstants {

    /**
     * Both permission names sit in one array, so passing this array hands over the Bluetooth and
     * coarse-location names together.
     */
    @NotNull
    public static final String[] BLUETOOTH_PERMISSIONS = new String[]{"android.permission.BLUETOOTH", "android.permission.ACCESS_COARSE_LOCATION"};
    @NotNull
    public static final String BP_TYPE = "BP";
    @NotNull
    public static final String DATA_RECEIVED = "DataReceived";
    /**
     * Error codes use 100–116 and 200–202, and the event codes below reuse 100–126. An int alone
     * therefore cannot tell an error from an event, and each must be compared against its own set.
     */
    public static final int ERROR_CODE_100 = 100;
    public static final int ERROR_CODE_101 = 101;
    public static final int ERROR_CODE_102 = 102;
    public static final int ERROR_CODE_103 = 103;
    public static final int ERROR_CODE_104 = 104;
    public static final int ERROR_CODE_105 = 105;
    public static final int ERROR_CODE_106 = 106;
    public static final int ERROR_CODE_107 = 107;
    public static final int ERROR_CODE_108 = 108;
    public static final int ERROR_CODE_109 = 109;
    public static final int ERROR_CODE_110 = 110;
    public static final int ERROR_CODE_111 = 111;
    public static final int ERROR_CODE_112 = 112;
    public static final int ERROR_CODE_113 = 113;
    public static final int ERROR_CODE_114 = 114;
    public static final int ERROR_CODE_115 = 115;
    public static final int ERROR_CODE_116 = 116;
    public static final int ERROR_CODE_200 = 200;
    public static final int ERROR_CODE_201 = 201;
    public static final int ERROR_CODE_202 = 202;
    public static final int EVENT_CODE_100 = 100;
    public static final int EVENT_CODE_101 = 101;
    public static final int EVENT_CODE_102 = 102;
    public static final int EVENT_CODE_103 = 103;
    public static final int EVENT_CODE_104 = 104;
    public static final int EVENT_CODE_105 = 105;
    public static final int EVENT_CODE_106 = 106;
    public static final int EVENT_CODE_107 = 107;
    public static final int EVENT_CODE_108 = 108;
    public static final int EVENT_CODE_109 = 109;
    public static final int EVENT_CODE_110 = 110;
    public static final int EVENT_CODE_111 = 111;
    public static final int EVENT_CODE_112 = 112;
    public static final int EVENT_CODE_113 = 113;
    public static final int EVENT_CODE_114 = 114;
    public static final int EVENT_CODE_115 = 115;
    public static final int EVENT_CODE_116 = 116;
    public static final int EVENT_CODE_117 = 117;
    public static final int EVENT_CODE_118 = 118;
    public static final int EVENT_CODE_119 = 119;
    public static final int EVENT_CODE_120 = 120;
    public static final int EVENT_CODE_121 = 121;
    public static final int EVENT_CODE_122 = 122;
    public static final int EVENT_CODE_123 = 123;
    public static final int EVENT_CODE_124 = 124;
    public static final int EVENT_CODE_125 = 125;
    public static final int EVENT_CODE_126 = 126;
    @NotNull
    public static final String EVENT_TYPE = "Event";
    @NotNull
    public static final String EXTRA_ACTION = "action";
    @NotNull
    public static final String EXTRA_CONTENT_ERROR = "contentError";
    @NotNull
    public static final String EXTRA_DATA = "data";
    @NotNull
    public static final String EXTRA_DEVICE = "device";
    @NotNull
    public static final String EXTRA_DISCONNECTED_MANUAL = "disconnectedManual";
    @NotNull
    public static final String EXTRA_IS_LOW_BATTERY = "isLowBattery";
    @NotNull
    public static final String EXTRA_TOKEN = "token";
    @NotNull
    public static final String EXTRA_USER = "user";
    @NotNull
    public static final String EXTRA_VALUE1 = "value1";
    @NotNull
    public static final String EXTRA_VALUE2 = "value2";
    @NotNull
    public static final String FLASH_TYPE = "Flash";
    @NotNull
    public static final String KEY_LAST_LOGIN_EMAIL = "lastLoginEmail";
    @NotNull
    public static final String KEY_LAST_LOGIN_PASSWORD = "lastLoginPassword";
    @NotNull
    public static final String KEY_LAST_LOGIN_PHONE = "lastLoginPhone";
    @NotNull
    public static final String LIVE_TYPE = "Live";
    @NotNull
    public static final String LOG_DATA_BATTERY = "log_data_battery";
    @NotNull
    public static final String LOG_DATA_FLASH_STATE = "log_data_flash_state";
    @NotNull
    public static final String LOG_EVENT_TAG = "LogEvent";
    @NotNull
    public static final String LOG_RAW_TAG = "LogRaw";
    /**
     * The two names of each of the 1002, 1003 and 1005 pairs share one value. A comparison against
     * either name matches the same messages, and one switch cannot use both names of a pair as
     * case labels.
     */
    public static final int MSG_1000 = 1000;
    public static final int MSG_1001 = 1001;
    public static final int MSG_1002_A = 1002;
    public static final int MSG_1002_B = 1002;
    public static final int MSG_1003_A = 1003;
    public static final int MSG_1003_B = 1003;
    public static final int MSG_1005_A = 1005;
    public static final int MSG_1005_B = 1005;
    @NotNull
    public static final String NORMAL_ID = "NomalID";
    @NotNull
    public static final String NORMAL_TYPE = "Nomal";
    @NotNull
    public static final String PATCH_TYPE = "Patch";
    @NotNull
    public static final String SILENT_ID = "SilentID";
    @NotNull
    public static final String SILENT_TYPE = "Silent";
    @NotNull
    public static final String[] STORAGE_PERMISSIONS = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * These lowercase fields point at the same array objects as their uppercase forms, and the
     * getters return them too. Writing an element through any of them changes what every reader
     * sees.
     */
    @NotNull
    public static final String[] storagePermissions = STORAGE_PERMISSIONS;
    @NotNull
    public static final String[] bluetoothPermissions = BLUETOOTH_PERMISSIONS;
    @NotNull
    public static final String SUPPORT_EMAIL = "support@acme.example";
    public static final int TIMEOUT_SECONDS = 30;
    @NotNull
    public static final String TRANSMISSION_ID = "TransmisstionID";
    @NotNull
    public static final String TRANSMISSION_TYPE = "Transmisstion";
    @NotNull
    public static final String PRODUCT_SITE_URL = "https://www.healthapp.example";
    @NotNull
    public static final String PAUSE_INFO_URL = "https://www.acme.example/products/monitor/learnmore#pause";
    @NotNull
    public static final String AFIB_INFO_URL = "https://www.acme.example/products/monitor/learnmore#atrial-fibrillation";
    @NotNull
    public static final String PRIVACY_URL = "https://www.acme.example/privacy";
    @NotNull
    public static final String TERMS_URL = "https://www.acme.example/terms";

    /**
     * This field is not final, so getUploadFolderName returns whatever value it holds at call
     * time.
     */
    @NotNull
    public static String uploadFolderName = "VsUploadData";
    public static boolean logEnabled = false;
    public static final AppConstants INSTANCE = new AppConstants();
    /**
     * 10 × 60 × 1000 = 600000 ms; the L on the last factor makes the product a long.
     */
    public static final long TEN_MINUTES_MILLIS = 10 * 60 * 1000L;
    @NotNull
    public static final String HOMEPAGE_URL = "https://www.acme.example";
    @NotNull
    public static final String LEARN_MORE_URL = "https://www.acme.example/products/monitor/learnmore";

    public static boolean getLogEnabled() {
        return logEnabled;
    }

    @NotNull
    public static String getBrandName() {
        // The brand is chosen from the fixed flavor name by its hash code.
        String flavor = "China";
        int hashCode = flavor.hashCode();
        // Since the flavor string is fixed, every call gives the same result. Any hash equal to
        // 69443 or 2599265 already differs from 65078583, so the expression reduces to hashCode !=
        // 65078583. It gives "China" only for that one hash and "Acme" otherwise.
        return hashCode == 69443 || hashCode == 2599265 || hashCode != 65078583 ? "Acme" : "China";
    }

    @NotNull
    public static String[] getBluetoothPermissions() {
        return BLUETOOTH_PERMISSIONS;
    }

    @NotNull
    public static String[] getStoragePermissions() {
        return STORAGE_PERMISSIONS;
    }

    @NotNull
    public static String getUploadFolderName() {
        return uploadFolderName;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * Each character is tested for a digit first, so it sets at most one flag. The tests use
     * Unicode categories, so non-ASCII letters count. "abc1" returns true, "1234" returns false,
     * and an empty string returns false.
     */
    public static boolean containsDigitAndLetter(@NotNull String str) {
        boolean hasDigit = false;
        boolean hasLetter = false;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            if (Character.isDigit(str.charAt(i))) {
                hasDigit = true;
            } else if (Character.isLetter(str.charAt(i))) {
                hasLetter = true;
            }
        }
        return hasDigit && hasLetter;
    }

    /**
     * The resource is resolved through the given context, so the answer follows that context's
     * resource set; it is true only when the text is exactly "1".
     */
    public static boolean isChineseLanguage(@NotNull Context context) {
        return "1".equals(context.getString(R.string.language));
    }

    /**
     * Counts from 1 to 300 inclusive pass through unchanged, and everything else maps to null: 300
     * returns 300, while 0 and 301 return null. The null test comes first, so the comparisons
     * never unbox a null.
     */
    @Nullable
    public static Integer filterValidCount(@Nullable Integer count) {
        if (count == null || count <= 0 || count > 300) {
            return null;
        }
        return count;
    }

    /**
     * None of these six switches reads a setting, and only isAutoUploadEnabled returns true.
     * Changing a switch means editing its return statement.
     */
    public static boolean isFirmwareUpdateEnabled() {
        return false;
    }

    public static boolean isOfflineModeEnabled() {
        return false;
    }

    public static boolean isAutoUploadEnabled() {
        return true;
    }

    public static boolean isSimulatorEnabled() {
        return false;
    }

    public static boolean isDemoModeEnabled() {
        return false;
    }

    public static boolean isTestModeEnabled() {
        return false;
    }
}
