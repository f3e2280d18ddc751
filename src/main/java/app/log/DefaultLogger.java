/*
 * Fans log lines out to a list of LogAdapter objects. Each leveled method picks an
 * android.util.Log priority, formats the message with its arguments and calls log. log appends any
 * throwable's stack trace and gives the text to each adapter whose isLoggable accepts the priority
 * and tag. With no adapters added, every line is dropped.
 */
package app.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Logger Logs starts with: formats each message with its arguments and hands it to every
 * adapter that accepts the priority and tag.
 */
public final class DefaultLogger implements Logger {
    /**
     * Changed by addAdapter and clear and read by log, all under this object's lock.
     */
    public final List<LogAdapter> adapters = new ArrayList<>();

    @Override
    public void info(@Nullable String tag, @NotNull String message, @NotNull Object... args) {
        logWithArgs(Log.INFO, tag, null, message, args);
    }

    @Override
    public void warn(@Nullable String tag, @NotNull String message, @NotNull Object... args) {
        logWithArgs(Log.WARN, tag, null, message, args);
    }

    @Override
    public void verbose(@Nullable String tag, @NotNull String message, @NotNull Object... args) {
        logWithArgs(Log.VERBOSE, tag, null, message, args);
    }

    @Override
    public void debug(@Nullable String tag, @NotNull String message, @NotNull Object... args) {
        logWithArgs(Log.DEBUG, tag, null, message, args);
    }

    @Override
    public void error(@Nullable String tag, @NotNull String message, @NotNull Object... args) {
        logWithArgs(Log.ERROR, tag, null, message, args);
    }

    @Override
    public void trace(@Nullable String tag, @NotNull String message, @NotNull Object... args) {
        // The new Throwable records the caller's stack, so the line carries its own stack trace at
        // VERBOSE priority.
        logWithArgs(Log.VERBOSE, tag, new Throwable("trace"), message, args);
    }

    @Override
    public void logWithCause(@Nullable String tag, @Nullable Throwable throwable, @NotNull String message, @NotNull Object... args) {
        logWithArgs(Log.ERROR, tag, throwable, message, args);
    }

    @Override
    public void logObject(@Nullable String tag, @Nullable Object obj) {
        // The object is logged as is at DEBUG, with no formatting, and null prints as "null".
        log(Log.DEBUG, tag, String.valueOf(obj), null);
    }

    @Override
    public void logMessage(@Nullable String tag, @Nullable String message) {
        log(Log.DEBUG, tag, message, null);
    }

    @Override
    public synchronized void addAdapter(@NotNull LogAdapter logAdapter) {
        adapters.add(logAdapter);
    }

    @Override
    public synchronized void clear() {
        adapters.clear();
    }

    @Override
    public synchronized void log(int priority, @Nullable String tag, @Nullable String message, @Nullable Throwable throwable) {
        // A null message logs as empty text, followed by the stack trace if there is one.
        String text = message == null ? "" : message;
        if (throwable != null) {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            text = text + "\n" + sw;
        }
        for (LogAdapter adapter : adapters) {
            if (adapter.isLoggable(priority, tag)) {
                adapter.println(priority, tag, text);
            }
        }
    }

    private void logWithArgs(int priority, String tag, Throwable throwable, String message, Object[] args) {
        // The message goes through String.format only when there are arguments, so a "%" in a
        // message without arguments prints unchanged. With arguments, a specifier that has no
        // matching argument, or one of the wrong type, throws before anything is logged.
        log(priority, tag, args == null || args.length == 0 ? message : String.format(message, args), throwable);
    }
}
