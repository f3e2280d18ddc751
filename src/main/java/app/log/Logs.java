/*
 * Process-wide logging entry point that forwards every call to one replaceable Logger held in a
 * static field. The static initializer creates the singleton INSTANCE and installs a
 * DefaultLogger, so calls work before any setup. setLogger swaps the target for all callers at
 * once. Methods that take format arguments check the message and the array for null, then pass a
 * copy of the argument array onward. The other methods forward their values untouched, nulls
 * included.
 */
package app.log;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Logs {

    public static final Logs INSTANCE;
    /**
     * Shared by every caller. A logger set through setLogger, or assigned to this field directly,
     * replaces the default for all later calls.
     */
    public static Logger logger;

    public final void setLogger(@NotNull Logger log) {
        Intrinsics.checkParameterIsNotNull(log, "log");
        logger = log;
    }

    /**
     * Takes the same path as logWithCause with a null throwable, so the delegate formats a message
     * that has no cause.
     */
    public final void logWithoutCause(@Nullable String tag, @NotNull String message, @NotNull Object... args) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(args, "args");
        logger.logWithCause(tag, null, message, Arrays.copyOf(args, args.length));
    }

    public final void warn(@Nullable String tag, @NotNull String message, @NotNull Object... args) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(args, "args");
        logger.warn(tag, message, Arrays.copyOf(args, args.length));
    }

    public final void error(@Nullable String tag, @NotNull String message, @NotNull Object... args) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(args, "args");
        logger.error(tag, message, Arrays.copyOf(args, args.length));
    }

    public final void trace(@Nullable String tag, @NotNull String message, @NotNull Object... args) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(args, "args");
        logger.trace(tag, message, Arrays.copyOf(args, args.length));
    }

    public final void info(@Nullable String tag, @NotNull String message, @NotNull Object... args) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(args, "args");
        logger.info(tag, message, Arrays.copyOf(args, args.length));
    }

    /**
     * The adapter goes to whichever logger is current at call time, so this class does not carry
     * adapters added before a setLogger call over to the new logger.
     */
    public final void addAdapter(@NotNull LogAdapter adapter) {
        Intrinsics.checkParameterIsNotNull(adapter, "adapter");
        logger.addAdapter(adapter);
    }

    public final void clear() {
        logger.clear();
    }

    public final void log(int priority, @Nullable String tag, @Nullable String message, @Nullable Throwable throwable) {
        logger.log(priority, tag, message, throwable);
    }

    public final void verbose(@Nullable String tag, @NotNull String message, @NotNull Object... args) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(args, "args");
        logger.verbose(tag, message, Arrays.copyOf(args, args.length));
    }

    public final void logObject(@Nullable String tag, @Nullable Object obj) {
        logger.logObject(tag, obj);
    }

    public final void logWithCause(@Nullable String tag, @Nullable Throwable throwable, @NotNull String message, @NotNull Object... args) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(args, "args");
        logger.logWithCause(tag, throwable, message, Arrays.copyOf(args, args.length));
    }

    public final void logMessage(@Nullable String tag, @Nullable String message) {
        logger.logMessage(tag, message);
    }

    static {
        // INSTANCE is assigned before the default logger is installed, and both happen once when
        // the class loads.
        Logs instance = new Logs();
        INSTANCE = instance;
        logger = new DefaultLogger();
    }
}
