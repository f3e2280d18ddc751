/*
 * Contract for a log sink: a filter check plus a write of one tagged message with a priority.
 */
package app.log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LogAdapter {
    boolean isLoggable(int priority, @Nullable String tag);

    void println(int priority, @Nullable String tag, @NotNull String message);
}
