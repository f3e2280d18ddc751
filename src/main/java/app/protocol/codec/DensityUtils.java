/*
 * Converts between dp, pt and px using the display metrics of the given Context's resources. dp
 * scales by density, and pt uses 72 points per inch against xdpi.
 */
package app.protocol.codec;

import android.content.Context;

/**
 * Description: Density Pixel 转换工具类
 */
public class DensityUtils {
    /**
     * DP转PX
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, since the
        // cast truncates.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * PT转PX
     */
    public static int ptToPx(Context context, float pt) {
        return (int) (((pt * context.getResources().getDisplayMetrics().xdpi) / 72) + 0.5);
    }

    /**
     * PX转PT
     */
    public static int pxToPt(Context context, float px) {
        return (int) (((px * 72) / context.getResources().getDisplayMetrics().xdpi) + 0.5);
    }

    /**
     * PX转DP
     */
    public static int pxToDp(Context context, float px) {
        return (int) ((px / context.getResources().getDisplayMetrics().density) + 0.5f);
    }
}
