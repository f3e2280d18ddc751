/*
 * Singleton that requests runtime permissions only when at least one of them is missing.
 */
package app.ui.util;

import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.brirotro.baselibrary.base.BaseActivity;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class PermissionHelper {

    /**
     * Returns true on Android M or later when any listed permission is not granted; the whole
     * array is then requested, and the answer arrives later through the activity's permission
     * callback with requestCode. Returns false below M, when all permissions are granted, or for
     * an empty array.
     */
    public final boolean requestPermissionsIfNeeded(@NotNull BaseActivity activity,
                                                    @NotNull String[] permissions, int requestCode) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != 0) {
                    result = true;
                    break;
                }
            }

            if (result) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }
        return result;
    }

    public static final PermissionHelper INSTANCE;

    static {
        PermissionHelper instance = new PermissionHelper();
        INSTANCE = instance;
    }

}
