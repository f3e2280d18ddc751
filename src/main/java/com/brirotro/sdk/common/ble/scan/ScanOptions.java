/*
 * Holds one scan's length, copied from a Builder at build time. The builder starts at 10000, and
 * setDuration returns the builder so calls can chain.
 */
package com.brirotro.sdk.common.ble.scan;

/**
 * How long one scan runs before it stops by itself.
 */
public class ScanOptions {
    public final long duration;

    public ScanOptions(Builder builder) {
        this.duration = builder.duration;
    }

    public long getDuration() {
        return duration;
    }

    public static class Builder {
        /**
         * Used when setDuration is never called.
         */
        public long duration = 10000;

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public ScanOptions build() {
            return new ScanOptions(this);
        }
    }
}
