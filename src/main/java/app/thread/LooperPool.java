/*
 * Starts four named HandlerThreads (IO, DATA, COMMAND, LOG) once, when the class is initialized,
 * and hands out their Loopers or new Handlers bound to them. Callers pick a thread with
 * LooperType, and the main looper has its own helpers. The threads are never quit, so they last as
 * long as the process.
 */
package app.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;

/**
 * Looper 对象池
 *
 */

public class LooperPool {

    public final static LooperPool INSTANCE = new LooperPool();
    public final static HandlerThread ioThread = new HandlerThread("LooperPool_IO"); //io looper
    public final static HandlerThread dataThread = new HandlerThread("LooperPool_DATA"); //data looper
    public final static HandlerThread commandThread = new HandlerThread("LooperPool_COMMAND"); //指令looper
    public final static HandlerThread logThread = new HandlerThread("LooperPool_LOG"); //log looper
    public final static HashMap<String, HandlerThread> threadMap = new HashMap<>();

    static {
        ioThread.start();
        commandThread.start();
        dataThread.start();
        logThread.start();
    }

    public static Handler newHandler(LooperType looperType) {
        Handler busHandler = new Handler(getLooper(looperType));
        return busHandler;
    }

    /**
     * Each case waits in HandlerThread.getLooper until that thread's looper is ready. A null
     * looperType throws in the switch, so the default branch cannot be reached with the four
     * current types.
     */
    public static Looper getLooper(LooperType looperType) {
        switch (looperType) {
            case IO:
                return ioThread.getLooper();
            case DATA:
                return dataThread.getLooper();
            case COMMAND:
                return commandThread.getLooper();
            case LOG:
                return logThread.getLooper();
            default:
                return Looper.getMainLooper();
        }
    }

    public static Handler newHandler(LooperType looperType, Handler.Callback handler) {
        // The callback receives messages sent to this Handler on the chosen thread.
        return new Handler(getLooper(looperType), handler);
    }

    public static Handler newMainHandler(Handler.Callback handler) {
        Handler mainHandler = new Handler(Looper.getMainLooper(), handler);
        return mainHandler;
    }

    public static Handler newMainHandler() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    public static Looper getMainLooper() {
        return Looper.getMainLooper();
    }

}
