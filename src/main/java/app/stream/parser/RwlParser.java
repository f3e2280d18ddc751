/*
 * Turns each byte into an unsigned value from 0 to 255, with 0xFF becoming -1 to mark an invalid
 * entry, and logs each value it invalidates.
 */
package app.stream.parser;

import com.brirotro.sdk.common.utils.log.LogUtils;

public class RwlParser implements Parser {
    public static final String TAG = "RWLParser";

    @Override
    public int[] parse(byte[] bytes) {
        int[] result = new int[bytes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = 0xFF & bytes[i];
            if (result[i] == 0xFF) {
                result[i] = -1;
            }
        }
        // The pass reads values it has already changed, so invalidation cascades: 10, 0xFF, 5, 6
        // becomes 10, -1, -1, -1. The first element is never altered by this pass.
        for (int i = 1; i < result.length; i++) {
            if (result[i-1] < 0 && result[i] >= 0) {
                // a value directly after an invalid (-1) one is marked invalid too
                LogUtils.e(TAG, "error rwl: " + result[i]);
                result[i] = -1;
            }
        }
        return result;
    }

}
