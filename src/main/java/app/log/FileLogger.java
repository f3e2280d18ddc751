/*
 * Logging adapter that hands each message to a background thread, which writes it under a per-tag
 * folder. The constructor starts a low-priority looper thread and binds a FileLogHandler to it.
 * println packs the target path and the text into a Bundle and posts it, so callers never wait on
 * file work. setFolder changes the folder only for messages sent after the call.
 */
package app.log;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileLogger implements LogAdapter {
    public String folder;

    public final FileLogHandler handler;

    public final void setFolder(@NotNull String faterFolder) {
        Intrinsics.checkParameterIsNotNull(faterFolder, "faterFolder");
        this.folder = faterFolder;
    }

    public FileLogger(@Nullable String folder) {
        this.folder = folder;
        HandlerThread handlerThread = new HandlerThread("logFile");
        // Priority 1 is the lowest Java thread priority.
        handlerThread.setPriority(1);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        Intrinsics.checkExpressionValueIsNotNull(looper, "handlerThread.looper");
        this.handler = new FileLogHandler(looper);
    }

    @Override
    public void println(int priority, @Nullable String tag, @NotNull String message) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        Bundle info = new Bundle();
        // A null folder or null tag is joined into the path as the text null.
        info.putString(FileLogHandler.Companion.getFolderKey(), this.folder + File.separator + tag);
        info.putString(FileLogHandler.Companion.getMessageKey(), message);
        Message messageHandler = Message.obtain();
        Intrinsics.checkExpressionValueIsNotNull(messageHandler, "messageHandler");
        messageHandler.setData(info);
        this.handler.sendMessage(messageHandler);
    }

    @Override
    public boolean isLoggable(int priority, @Nullable String tag) {
        return true;
    }
}
