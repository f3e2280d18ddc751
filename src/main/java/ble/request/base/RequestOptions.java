/*
 * Holds one request's timeout and retry flag, both fixed at build time. A Builder left untouched
 * gives 30000 ms and no retry.
 */
package ble.request.base;

import java.io.Serializable;

public class RequestOptions implements Serializable {
    public final long timeoutMs;
    /**
     * In BleRequest, this only turns on extra debug logging.
     */
    public final boolean autoRetry;

    public RequestOptions(Builder builder) {
        this.timeoutMs = builder.timeoutMs;
        this.autoRetry = builder.autoRetry;

    }

    public long getTimeout() {
        return timeoutMs;
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    public static class Builder {
        public static final long DEFAULT_TIMEOUT_MS = 30 * 1000;
        public long timeoutMs = DEFAULT_TIMEOUT_MS;
        public boolean autoRetry = false;

        public Builder setTimeout(long ms) {
            // No range check is done; the value becomes the delay of the request's timeout
            // message.
            timeoutMs = ms;
            return this;
        }

        public Builder setAutoRetry(boolean autoRetry) {
            this.autoRetry = autoRetry;
            return this;
        }

        public RequestOptions build() {
            return new RequestOptions(this);
        }
    }
}
