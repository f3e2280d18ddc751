/*
 * Full logging contract: level-named methods that take a format message with arguments, a raw log
 * call with an optional throwable, object and plain-message logging, a clear operation, and
 * addAdapter to attach extra sinks.
 */
package app.log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Logger {
    void info(@Nullable String tag, @NotNull String message, @NotNull Object... args);

    void warn(@Nullable String tag, @NotNull String message, @NotNull Object... args);

    void verbose(@Nullable String tag, @NotNull String message, @NotNull Object... args);

    void debug(@Nullable String tag, @NotNull String message, @NotNull Object... args);

    void error(@Nullable String tag, @NotNull String message, @NotNull Object... args);

    void clear();

    void log(int priority, @Nullable String tag, @Nullable String message, @Nullable Throwable throwable);

    void trace(@Nullable String tag, @NotNull String message, @NotNull Object... args);

    /**
     * Takes the throwable before the message, unlike log, which takes it last.
     */
    void logWithCause(@Nullable String tag, @Nullable Throwable throwable, @NotNull String message, @NotNull Object... args);

    void logObject(@Nullable String tag, @Nullable Object obj);

    void logMessage(@Nullable String tag, @Nullable String message);

    void addAdapter(@NotNull LogAdapter logAdapter);
}
