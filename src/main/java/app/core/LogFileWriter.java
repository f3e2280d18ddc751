/*
 * Implements LogAdapter by writing every message to a file folder on a background thread;
 * isLoggable accepts every message. println works out the folder path from the base folder, the
 * optional sub folder and the tag, and prefixes a millisecond timestamp. It then posts both
 * strings in a Bundle to a FileLogHandler running on a low-priority HandlerThread, which processes
 * them in posting order. setBaseFolder and setSubFolder affect only later messages, because each
 * path is fixed when its message is posted.
 */
package app.core;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.log.FileLogHandler;
import app.log.LogAdapter;
import app.ui.util.Clock;

import kotlin.text.StringsKt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LogFileWriter implements LogAdapter {

    public String baseFolder;
    public String subFolder;
    public final SimpleDateFormat dateFormat;
    public final FileLogHandler handler;

    /**
     * A null base folder is joined into paths as the text "null".
     */
    public LogFileWriter(@Nullable String fatherFolder) {
        this.baseFolder = fatherFolder;
        // The colon before the milliseconds is part of the pattern, so timestamps end like
        // "12:30:05:042".
        dateFormat = new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists.
        HandlerThread handlerThread = new HandlerThread("logFile");
        handlerThread.setPriority(Thread.MIN_PRIORITY);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new FileLogHandler(looper);
    }

    public final void setSubFolder(@Nullable String subFolderAfterFatherFolder) {
        if (subFolderAfterFatherFolder == null || subFolderAfterFatherFolder.length() == 0) {
            this.subFolder = null;
        } else {
            // Slashes become dashes so the sub folder stays a single directory level; "a/b"
            // becomes "a-b". Null or empty clears it.
            this.subFolder = StringsKt.replace(subFolderAfterFatherFolder, "/", "-", false);
        }
    }

    public final void setBaseFolder(@NotNull String faterFolder) {
        this.baseFolder = faterFolder;
    }

    @Override
    public boolean isLoggable(int priority, @Nullable String tag) {
        return true;
    }

    @Override
    public void println(int priority, @Nullable String tag, @NotNull String message) {
        Bundle bundle = new Bundle();
        String absolutePath;
        // Only the BP, Flash and Live tags, the same text as AppConstants.BP_TYPE, FLASH_TYPE and
        // LIVE_TYPE, go under the sub folder. Other tags, including null, go to baseFolder/tag.
        if ("BP".equals(tag) || "Flash".equals(tag) || "Live".equals(tag)) {
            if (TextUtils.isEmpty(subFolder)) {
                absolutePath = baseFolder + File.separator + tag;
            } else {
                absolutePath = baseFolder + File.separator + subFolder + File.separator + tag;
            }
        } else {
            absolutePath = baseFolder + File.separator + tag;
        }
        Object[] args = new Object[]{dateFormat.format(Clock.INSTANCE.now()), message};
        // This produces "timestamp:message".
        String format = String.format("%s:%s", Arrays.copyOf(args, args.length));
        bundle.putString("folder", absolutePath);
        bundle.putString("message", format);
        // Message.obtain takes a message from Android's pool rather than allocating a new one each
        // time.
        Message messageHandler = Message.obtain();
        messageHandler.setData(bundle);
        // The message is queued to the background looper; handleMessage runs on that thread.
        handler.sendMessage(messageHandler);
    }
}
