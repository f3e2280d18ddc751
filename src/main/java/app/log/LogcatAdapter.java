/*
 * Log sink that accepts every message and writes it straight to Android logcat with the given
 * priority and tag, without filtering.
 */
package app.log;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LogcatAdapter implements LogAdapter {
    @Override
    public boolean isLoggable(int priority, @Nullable String tag) {
        return true;
    }

    @Override
    public void println(int priority, @Nullable String tag, @NotNull String message) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        Log.println(priority, tag, message);
    }
}
