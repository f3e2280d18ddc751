/*
 * Receives device callbacks from the SDK listener. Battery info and flash completion go straight
 * to DeviceManager on the calling thread, while samples and events are posted to one high-priority
 * HandlerThread so DataHandler processes them in arrival order.
 */
package app.device.manager

import android.content.Context
import android.os.HandlerThread
import android.os.Message
import app.device.connect.DeviceManager
import com.google.gson.Gson
import com.brirotro.sdk.DataReceiveListener
import com.brirotro.sdk.model.BatteryInfo
import com.brirotro.sdk.model.Device
import com.brirotro.sdk.model.Event
import com.brirotro.sdk.model.SampleData

class DataReceiver( private val context: Context) : DataReceiveListener {

    private val gson = Gson()
    private val handler: DataHandler
    init {
        // The thread must be started before its looper is read.
        val thread = HandlerThread("DataReceived")
        thread.priority = Thread.MAX_PRIORITY
        thread.start()
        handler = DataHandler(thread.looper, context)
    }
    fun reset() {
        handler.reset()
    }
    override fun onBatteryChange(device: Device, map: MutableMap<String, Any>) {
        val s = "onBatteryChange: ${gson.toJson(map)}"
        // Without a data entry the call does nothing; a present entry must be a BatteryInfo.
        map.get("data")?.let{
            DeviceManager.getInstance(context).setBatteryInfo(it as BatteryInfo)

        }
    }
    override fun onFlashUploadFinish(device: Device) {
        // Completes the flash state whatever count DataHandler has reached.
        BaseDeviceManager.getFlashState().markCompleted()
        DeviceManager.getInstance(context).publishFlashState(BaseDeviceManager.getFlashState())
    }
    override fun onReceiveData(device: Device, map: MutableMap<String, Any>?) {
        // A map can hold both entries; the sample is queued before the event, and values of other
        // types are dropped.
        map?.get("data")?.let{
            val data = it as? SampleData
            if (data != null) {
                handler.sendMessage(Message.obtain(handler, 1, data))
            }
        }
        map?.get("event")?.let{
            val event = it as? Event
            if (event != null) {
                handler.sendMessage(Message.obtain(handler, 2, event))
            }
        }
    }

}
