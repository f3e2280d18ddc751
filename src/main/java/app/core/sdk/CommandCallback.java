package app.core.sdk;

import android.util.Log;

import com.brirotro.sdk.Callback;

import java.util.Map;

/**
 * Callback for fire-and-forget commands (the stream acks): nothing waits on the result, a failure
 * is only logged.
 */
public class CommandCallback implements Callback {
    public static final String TAG = "CommandCallback";

    @Override
    public void onComplete(Map<String, Object> result) {
    }

    @Override
    public void onError(int code, String message) {
        Log.w(TAG, "command failed: " + code + " " + message);
    }
}
