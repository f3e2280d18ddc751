/*
 * Singleton that writes log lines and JSON records of samples, devices and events to files under
 * the app's logs directory, only while LogManager reports logging as enabled. Building the
 * instance registers a file adapter with Logs, so getInstance must run once before lines given to
 * Logs reach files. Each handle method asks writer() for the shared LogFileWriter, which is
 * created lazily, and returns early if it gets none. It then serializes its model with one shared
 * Gson and writes it under a tag chosen by kind.
 */
package app.core

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import app.account.AccountManager
import app.config2.AppConstants
import app.log.FileLogger
import app.log.LogAdapter
import app.log.Logs
import app.ui.util.StoragePaths
import com.brirotro.baselibrary.log.LogManager
import com.google.gson.Gson
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.log.EventDataLog
import com.brirotro.cardiacscout.model.log.SampleDataLog
import com.brirotro.sdk.model.Event
import com.brirotro.sdk.model.SampleData

class AppCore private constructor(private val context: Context) {

    /**
     * One Gson reused by every handle method.
     */
    private val gson = Gson()
    /**
     * Cached writer; read it only through writer() so it is created only while logging is on.
     */
    private var listener: LogFileWriter? = null

    // Lines given to Logs reach <logs dir>/<tag>/logs_N.txt while the log switch (god mode, the
    // service's log flag) is on.
    private val fileLogAdapter = object : LogAdapter {
        // Lazy, so the FileLogger and its directory lookup are made only when the first loggable
        // line arrives.
        private val fileLogger by lazy { FileLogger(StoragePaths.INSTANCE.getLogsDir(context)) }

        override fun isLoggable(priority: Int, tag: String?): Boolean = LogManager.getInstance().isLogEnabled

        override fun println(priority: Int, tag: String?, message: String) = fileLogger.println(priority, tag, message)
    }

    init {
        // Added once per instance, and getInstance builds only one instance, so lines are not
        // duplicated.
        Logs.INSTANCE.addAdapter(fileLogAdapter)
    }

    // The data writer, made on first use; null while the log switch is off.
    private fun writer(): LogFileWriter? {
        if (!LogManager.getInstance().isLogEnabled) return null
        if (listener == null) {
            // Once created, the writer is kept; if logging is later switched off, writer() returns
            // null while the cached object stays.
            listener = LogFileWriter(StoragePaths.INSTANCE.getLogsDir(context))
        }
        return listener
    }

    // SampleData
    fun handleSampleData(model: SampleData) {
        val writer = writer() ?: return
        // Sample and event records are dropped when there is no current account, because each log
        // record embeds the account.
        val account = AccountManager.getCurrentAccount(context) ?: return
        val log = SampleDataLog(account, model)
        // A record whose flash equals 1 is tagged FLASH_TYPE; any other value, such as 0, is
        // tagged LIVE_TYPE.
        val tag = if (log.flash == 1) AppConstants.FLASH_TYPE else AppConstants.LIVE_TYPE
        writer.println(Log.INFO, tag, gson.toJson(log))
    }

    // Device
    fun handleDevice(device: DeviceModel) {
        val writer = writer() ?: return
        // The live and flash lines of each patch go under its own folder.
        writer.setSubFolder(device.name ?: device.id)
        writer.println(Log.INFO, AppConstants.PATCH_TYPE, gson.toJson(device))
    }

    // Event
    fun handleEvent(model: Event) {
        val writer = writer() ?: return
        val account = AccountManager.getCurrentAccount(context) ?: return
        writer.println(Log.INFO, AppConstants.LOG_EVENT_TAG, gson.toJson(EventDataLog(account, model)))
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: AppCore? = null

        /**
         * Double-checked locking on the volatile field; the application context is stored so no
         * activity is kept alive by the static instance.
         */
        fun getInstance(ctx: Context): AppCore {
            if (instance == null) {
                synchronized(AppCore::class.java) {
                    if (instance == null) {
                        instance = AppCore(ctx.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }
}
