package com.brirotro.sdk.utils;

/**
 * Patch clock values: seconds since the epoch as four bytes, high byte first.
 */
public class TimeUtils {

    /** Unsigned big-endian value of up to eight bytes; {0x00, 0x00, 0x01, 0x2C} gives 300. */
    public static long bytes2Time(byte[] bytes) {
        long time = 0;
        for (byte b : bytes) {
            time = (time << 8) | (b & 0xFF);
        }
        return time;
    }

    /** The four bytes of seconds, high byte first. */
    public static byte[] time2Bytes(int seconds) {
        return new byte[]{
                (byte) (seconds >>> 24),
                (byte) (seconds >>> 16),
                (byte) (seconds >>> 8),
                (byte) seconds
        };
    }
}
