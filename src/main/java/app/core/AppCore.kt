package app.core

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.Gson
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.sdk.model.Event
import com.brirotro.sdk.model.SampleData

class AppCore private constructor(private val context: Context) {

    private val gson = Gson()
    private var listener: LogFileWriter? = null

    // SampleData
    fun handleSampleData(model: SampleData) {

    }

    // Device
    fun handleDevice(device: DeviceModel) {

    }

    // Event
    fun handleEvent(model: Event) {

    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: AppCore? = null

        /**
         * Double-checked locking: volatile lets the unlocked first read see a fully built
         * instance, and the lock ensures only one is created.
         */
        fun getInstance(ctx: Context): AppCore {
            if (instance == null) {
                synchronized(AppCore::class.java) {
                    if (instance == null) {
                        // Only the application context is kept, which outlives any activity.
                        instance = AppCore(ctx.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }
}
