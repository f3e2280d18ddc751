package app.sdk.core;

import com.brirotro.sdk.Callback;

/**
 * What a command Callback does by default on start and on cancel: nothing.
 */
public final class CallbackDefaults {
    public static void onStartDefault(Callback callback) {
    }

    public static void onCancelDefault(Callback callback) {
    }
}
