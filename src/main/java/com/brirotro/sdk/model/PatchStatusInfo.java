/*
 * Holds a decoded status reply in Boolean wrappers instead of primitives, so a flag the reply
 * lacks stays null, which is distinct from false. Callers must null-check before unboxing isLeadOn
 * or isSampling.
 */
package com.brirotro.sdk.model;

import java.io.Serializable;

/**
 * A patch's status reply. Flags the reply did not carry stay null.
 */
public class PatchStatusInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** ECG sampling rate, coded in bits 2-4 of the status byte (kept unshifted). */
    public enum SampleFrequency {
        /**
         * Codes are bits in place: 0x04 is bit 2 and 0x08 is bit 3. A status byte must be masked
         * to bits 2-4 but not shifted before valueOf. Other values, such as 0x0C, give UNKNOWN.
         */
        HZ_250(0x00),
        HZ_128(0x04),
        HZ_500(0x08),
        UNKNOWN(-1);

        public final int code;

        SampleFrequency(int code) {
            this.code = code;
        }

        public static SampleFrequency valueOf(int code) {
            for (SampleFrequency frequency : values()) {
                if (frequency.code == code) {
                    return frequency;
                }
            }
            // No match, including the -1 code itself when passed in, falls back to UNKNOWN.
            return UNKNOWN;
        }
    }

    public BatteryInfo batteryInfo;
    public Boolean leadOn;
    public Boolean sampling;
    public SampleFrequency sampleFrequency;
    public Boolean baseLineAlgoOpen;
    public Boolean RTSDataOpen;
    public Boolean RTSFlashSave;
    public WorkMode mode;
    public Boolean uploading;

    public Boolean isLeadOn() {
        return leadOn;
    }

    public Boolean isSampling() {
        return sampling;
    }

    @Override
    public String toString() {
        return "PatchStatusInfo{batteryInfo=" + batteryInfo + ", leadOn=" + leadOn + ", sampling=" + sampling
                + ", sampleFrequency=" + sampleFrequency + ", baseLineAlgoOpen=" + baseLineAlgoOpen
                + ", RTSDataOpen=" + RTSDataOpen + ", RTSFlashSave=" + RTSFlashSave + ", mode=" + mode
                + ", uploading=" + uploading + "}";
    }
}
