/*
 * Provides thread pools with sizes derived from the CPU count, plus an Executor that runs tasks on
 * the Android main thread. Each newDefaultExecutor call builds a new ThreadPoolExecutor whose core
 * threads may time out after one idle second. The shared instance only holds the main-thread
 * executor.
 */
package app.thread;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @description:
 * 任务管理者
 */
public final class TaskExecutors {

    /**
     * INSTANCE is built before the static block runs, which is fine because the constructor
     * touches only the instance field.
     */
    public final static TaskExecutors INSTANCE = new TaskExecutors();
    public final static int CORE_POOL_SIZE;
    public final static int MAX_POOL_SIZE;
    public final static long KEEP_ALIVE_SECONDS = 1;
    public final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    public final Executor mainThreadExecutor;

    static {
        // With 4 processors, this gives a core size of 5 and a maximum of 9; CPU_COUNT is already
        // set because its initializer comes earlier in the text.
        CORE_POOL_SIZE = CPU_COUNT + 1;
        MAX_POOL_SIZE = 2 * CPU_COUNT + 1;
    }
    public TaskExecutors() {
        mainThreadExecutor = new MainThreadExecutor();
    }

    public static class MainThreadExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            // A new Handler on the main looper is made for every task, and tasks run in the order
            // they are posted.
            new Handler(Looper.getMainLooper()).post(command);
        }
    }

    public static ExecutorService newDefaultExecutor() {
        // With an unbounded LinkedBlockingQueue, tasks wait in the queue once the core threads are
        // busy, so the pool stays at CORE_POOL_SIZE threads and MAX_POOL_SIZE is not reached.
        ThreadPoolExecutor tp = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // 对核心线程生效，在指定时间内，若没有新任务产生，这个核心线程就会终止
        setCoreThreadTimeOut(tp, true);
        return tp;
    }

    public static Executor getMainThreadExecutor() {
        return INSTANCE.mainThreadExecutor;
    }

    public static ExecutorService newDefaultExecutor(ThreadFactory factory) {
        ThreadPoolExecutor tp = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                factory);
        // 对核心线程生效，在指定时间内，若没有新任务产生，这个核心线程就会终止
        setCoreThreadTimeOut(tp, true);
        return tp;
    }

    @SuppressLint("NewApi")
    public static void setCoreThreadTimeOut(ThreadPoolExecutor executor, boolean isAllow) {
        // The call is made only from Gingerbread on, and on older levels core threads stay alive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            executor.allowCoreThreadTimeOut(isAllow);
        }
    }
}
