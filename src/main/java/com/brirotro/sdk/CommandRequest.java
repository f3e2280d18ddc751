/*
 * Holds a fixed description of one command: a type code, a parameter map, a reply timeout and a
 * logging flag, gathered through the mutable Builder and frozen by build. The constructor copies
 * the builder's map, so a later addParam on the same builder does not change a request already
 * built. Unset fields default to type 0, no parameters, a 5000 ms timeout and logging on.
 */
package com.brirotro.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * What to send to a patch: the command type (see CommandAllType), its parameters, the reply
 * timeout and whether the exchange is logged. Built with {@link Builder}.
 */
public class CommandRequest {
    public static final long DEFAULT_TIMEOUT = 5000L;

    private final int type;
    private final Map<String, Object> params;
    private final long timeout;
    private final boolean loggable;

    private CommandRequest(Builder builder) {
        this.type = builder.type;
        this.params = new HashMap<>(builder.params);
        this.timeout = builder.timeout;
        this.loggable = builder.loggable;
    }

    public int getType() {
        return type;
    }

    public Map<String, Object> getParams() {
        // Returns the request's own map, not a copy, so a caller that changes it changes this
        // request.
        return params;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isLoggable() {
        return loggable;
    }

    @Override
    public String toString() {
        // loggable is left out of this text.
        return "CommandRequest{type=" + type + ", params=" + params + ", timeout=" + timeout + "}";
    }

    public static class Builder {
        private int type;
        private final Map<String, Object> params = new HashMap<>();
        private long timeout = DEFAULT_TIMEOUT;
        private boolean loggable = true;

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder addParam(String key, Object value) {
            // A repeated key replaces the earlier value.
            params.put(key, value);
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setLoggable(boolean loggable) {
            this.loggable = loggable;
            return this;
        }

        public CommandRequest build() {
            return new CommandRequest(this);
        }
    }
}
