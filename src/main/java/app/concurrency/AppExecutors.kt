/*
 * Supplies shared executors: two that post work to the Android main looper and a fixed thread pool
 * for background work, sized once from the processor count at construction. Callers normally reach
 * one lazily created instance through getInstance() or its aliases, and use isMainThread() to
 * choose between running work inline and posting it.
 */
package app.concurrency

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

open class AppExecutors {
    private val poolSize: Int
    val uiExecutor: Executor
    val backgroundExecutor: Executor
    val mainExecutor: Executor

    init {
        val processorCount = Runtime.getRuntime().availableProcessors()
        // Keeps the pool between 2 and 4 threads: 8 cores gives min(7, 4) = 4, while 2 cores gives
        // min(1, 4) = 1, raised to 2.
        poolSize = Math.max(2, Math.min(processorCount - 1, 4))

        uiExecutor = MainThreadExecutor()
        backgroundExecutor = Executors.newFixedThreadPool(poolSize)
        mainExecutor = MainThreadExecutor()
    }

    fun uiExecutor(): Executor {
        return uiExecutor
    }

    fun backgroundExecutor(): Executor {
        return backgroundExecutor
    }

    fun mainExecutor(): Executor {
        return mainExecutor
    }

    fun mainThread(): Executor {
        return mainExecutor
    }

    fun isMainThread(): Boolean {
        val mainLooper = Looper.getMainLooper()
        return mainLooper.thread == Thread.currentThread()
    }

    /** Posts every command to the main looper. */
    class MainThreadExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }

    companion object {
        @JvmStatic
        @Synchronized
        fun getInstance(): AppExecutors {
            // Synchronized, so concurrent first calls still create only one instance.
            if (shared == null) {
                shared = AppExecutors()
            }
            return shared!!
        }

        private var shared: AppExecutors? = null

        // Other names callers reach the shared instance by.
        val instance: AppExecutors
            @JvmName("current") get() = getInstance()

        @JvmStatic
        fun obtain(): AppExecutors = getInstance()
    }
}
