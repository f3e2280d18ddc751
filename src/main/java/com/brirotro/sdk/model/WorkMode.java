package com.brirotro.sdk.model;

/**
 * What a patch streams: mode 0 ECG and motion, 1 RR intervals and motion, 2 RR intervals and
 * ECG, 3 RR intervals only.
 */
public enum WorkMode {
    ZERO_ECGACC,
    ONE_RRIACC,
    TWO_RRIECG,
    THREE_RRI;

    /** Mode number 0-3; any other number gives null. */
    public static WorkMode valueOf(int mode) {
        if (mode < 0 || mode >= values().length) {
            return null;
        }
        return values()[mode];
    }
}
