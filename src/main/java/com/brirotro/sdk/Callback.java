package com.brirotro.sdk;

import java.util.Map;

/**
 * Result of a command sent to a patch. onComplete carries the reply fields the command read
 * (for example "sn", "fwVersion", "data"); onError carries the error code and a message.
 */
public interface Callback {

    void onComplete(Map<String, Object> result);

    void onError(int code, String message);

    default void onStart() {
    }

    default void onCancel() {
    }
}
