/*
 * Returns true only when the given permission is currently granted to the calling app.
 */
package app.protocol.codec;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 权限获取相关工具类
 *
 */
public class PermissionUtils {

    /**
     * 判断是否已获取权限
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
