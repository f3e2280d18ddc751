/*
 * Clock whose now() returns system time shifted by a shared offset, plus millisecond constants for
 * a second, minute, hour and day. The offset is one static volatile value, so setting it through
 * INSTANCE changes now() for every caller.
 */
package app.ui.util;

public final class Clock {

    public static volatile long offset;

    public final synchronized long getOffset() {
        return offset;
    }

    public final synchronized void setOffset(long newOffset) {
        offset = newOffset;
    }

    public static long secondMillis;
    public static long minuteMillis;
    public static long hourMillis;
    public static long dayMillis;


    /**
     * With an offset of 5000, a system time of 1,000,000 gives 1,005,000.
     */
    public static long now() {
        return System.currentTimeMillis() + offset;
    }

    public final long getSecondMillis() {
        return secondMillis;
    }

    public final long getMinuteMillis() {
        return minuteMillis;
    }

    public final long getHourMillis() {
        return hourMillis;
    }

    public final long getDayMillis() {
        return dayMillis;
    }


    public static final Clock INSTANCE;

    static {
        // Gives 1000, 60000, 3600000 and 86400000 milliseconds.
        secondMillis = 1000;
        minuteMillis = secondMillis * 60;
        hourMillis = minuteMillis * 60;
        dayMillis = hourMillis * 24;
        Clock instance = new Clock();
        INSTANCE = instance;
        secondMillis = 1000;
        minuteMillis = secondMillis * 60;
        hourMillis = minuteMillis * 60;
        dayMillis = hourMillis * 24;
    }
}
