package com.brirotro.sdk.model;

import java.io.Serializable;

/**
 * A patch's battery: level in percent, charging state and cell voltage (mV).
 */
public class BatteryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Below this level (when not charging) a firmware update is refused. */
    public static final int OTA_MIN_PERCENT = 30;

    public enum ChargeStatus {
        NOT_INCHARGING,
        INCHARGING_NOT_COMPLETE,
        INCHARGING_COMPLETE;

        /** 0 not charging, 1 charging, 2 charged; other codes count as not charging. */
        public static ChargeStatus valueOf(int code) {
            switch (code) {
                case 1:
                    return INCHARGING_NOT_COMPLETE;
                case 2:
                    return INCHARGING_COMPLETE;
                default:
                    return NOT_INCHARGING;
            }
        }
    }

    public int percent;
    public ChargeStatus status;
    public int voltage;

    public BatteryInfo(int percent, ChargeStatus status, int voltage) {
        this.percent = percent;
        this.status = status;
        this.voltage = voltage;
    }

    public boolean canOTA() {
        return percent > OTA_MIN_PERCENT;
    }

    @Override
    public String toString() {
        return "BatteryInfo{percent=" + percent + ", status=" + status + ", voltage=" + voltage + "}";
    }
}
