/*
 * Sends numbered commands to a device through the VitalClient SDK and reports each outcome in two
 * places: the optional callback the caller passes, and one shared observable of ApiResult values.
 * Each public command method builds a CommandRequest with an 8000 timeout and its own type code.
 * It wraps the caller's callback and hands both to sendCommand. On completion or error, the
 * wrapper first calls the caller's callback and then posts an ApiResult tagged with a result code.
 * That code matches the request type in every method except openRtsSend. Nothing is sent or
 * reported while the connection state reads UnConnect.
 */
package app.device.manager

import android.annotation.SuppressLint
import android.content.Context
import app.base.ui.ThreadSafeObservable
import com.google.gson.Gson
import com.brirotro.sdk.Callback
import com.brirotro.sdk.CommandRequest
import com.brirotro.sdk.VitalClient
import com.brirotro.sdk.model.Device

/**
 * Only getInstance(ctx) constructs this in the shown code, and it passes ctx.applicationContext,
 * so the stored context is the application's rather than whatever Context the caller held.
 */
class DeviceCommander(private val context: Context) {
    /**
     * One Gson per commander, shared by every wrapper callback it creates, for turning completion
     * maps into JSON text.
     */
    private val gson = Gson()

    companion object {
        // The lint warning is suppressed because the only assignment, in getInstance(ctx), always
        // stores a commander built from an application context.
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DeviceCommander? = null

        // This lives in the companion, not in an instance, so results from every command go to the
        // same observable. @Volatile lets a replacement made by setEvents on one thread be seen by
        // postResult on another.
        @Volatile
        private var events = ThreadSafeObservable<ApiResult>()


        // Returns the single shared commander and creates it on the first call. The ctx of every
        // later call is ignored, so the application context from the first caller is the one kept.
        // The second null check under the class lock means at most one instance is ever assigned.
        @Synchronized
        fun getInstance(ctx: Context): DeviceCommander {
            if (instance == null) {
                synchronized(DeviceCommander::class.java) {
                    if (instance == null) {
                        instance = DeviceCommander(
                            ctx.applicationContext
                        )
                    }
                }

            }
            // Non-null here because the branch above either found an instance or just assigned
            // one.
            return instance!!
        }

        // Subscribers attach here to receive an ApiResult for each command that completes or
        // fails, whoever sent it.
        fun getEvents(): ThreadSafeObservable<ApiResult> {
            return events
        }

        /**
         * The shared results observable, the same as [getEvents].
         */
        fun getInstance(): ThreadSafeObservable<ApiResult> {
            return events
        }

        // Replaces the observable for all later results. Subscribers registered on the previous
        // observable receive nothing posted after the swap.
        fun setEvents(events: ThreadSafeObservable<ApiResult>) {
            this.events = events
        }
    }


    /**
     * Sends type 1017 and publishes under 1017 as well. The wrapper below is the pattern every
     * command method repeats: onStart is forwarded unchanged, and on completion or error the
     * caller is notified first and the shared observable second.
     */
    fun checkPatchStatus(device: Device, callback: Callback?) {
        // 设置请求参数
        val request = CommandRequest.Builder().setTimeout(8000).setType(1017).build()
        // This wrapper is the callback the SDK actually sees. When the caller passes null, only
        // the observable hears about the outcome.
        val finalCallback: Callback = object : Callback {
            // Start is only forwarded, never posted, so observers see the outcome of a command but
            // not its start.
            override fun onStart() {
                callback?.onStart()
            }

            override fun onComplete(map: Map<String, Any>?) {
                map?.let {
                    "checkPatchStatus onComplete: ${gson.toJson(it)}"
                }

                // Runs before postResult, so a caller reacting to its own callback does so before
                // shared observers are notified.
                callback?.onComplete(map)
                // The map is passed through as received, including null when the SDK completes
                // without data.
                postResult(
                    ApiResult(
                        1017,
                        map
                    )
                )
            }

            // An error is published under the same code as a success, 1017 here, so the result
            // code alone does not tell observers which of the two happened. The ApiResult built
            // from errorCode and message does.
            override fun onError(errorCode: Int, message: String) {
                "checkPatchStatus onBeforeDFUError:%s %s".format(errorCode, message)
                callback?.onError(errorCode, message)
                postResult(
                    ApiResult(
                        1017,
                        errorCode,
                        message
                    )
                )
            }
        }

        // 发送请求
        sendCommand(device, request, finalCallback)
    }

    /**
     * Type 1004 is both the request type and the published code. The flow is otherwise the same as
     * checkPatchStatus.
     */
    fun eraseFlash(device: Device, callback: Callback?) {
        // 设置请求参数
        val request = CommandRequest.Builder().setTimeout(8000).setType(1004).build()
        val finalCallback: Callback = object : Callback {
            override fun onStart() {
                callback?.onStart()
            }

            override fun onComplete(map: Map<String, Any>?) {
                map?.let {
                    "eraseFlash onComplete: ${gson.toJson(it)}"
                }

                callback?.onComplete(map)
                postResult(
                    ApiResult(
                        1004,
                        map
                    )
                )
            }

            override fun onError(errorCode: Int, message: String) {
                "eraseFlash onBeforeDFUError:%s %s".format(errorCode, message)
                callback?.onError(errorCode, message)
                postResult(
                    ApiResult(
                        1004,
                        errorCode,
                        message
                    )
                )
            }
        }

        // 发送请求
        sendCommand(device, request, finalCallback)
    }

    /**
     * Sends request type 2005, StartStreamCommand (0x34 0x02 0x01). It is the only code here
     * outside the 1000 range, and results are published under 2006.
     */
    fun openRtsSend(device: Device, callback: Callback?) {
        // 设置请求参数
        val request = CommandRequest.Builder().setTimeout(8000).setType(2005).build()

        // The request goes out as 2005, but both outcomes below are published as 2006. An observer
        // filtering for 2005 therefore never sees a result from this call.
        val finalCallback: Callback = object : Callback {
            override fun onStart() {
                callback?.onStart()
            }

            override fun onComplete(map: Map<String, Any>?) {
                map?.let {
                    "openRTSSend onComplete: ${gson.toJson(it)}"
                }

                callback?.onComplete(map)
                // Completion is published under 2006, not under the 2005 request type set above.
                postResult(
                    ApiResult(
                        2006,
                        map
                    )
                )
            }

            override fun onError(errorCode: Int, message: String) {
                "openRTSSend onBeforeDFUError:%s %s".format(errorCode, message)
                callback?.onError(errorCode, message)
                // Failures use 2006 too, so successes and errors from this call share one code.
                postResult(
                    ApiResult(
                        2006,
                        errorCode,
                        message
                    )
                )
            }
        }

        // 发送请求
        sendCommand(device, request, finalCallback)
    }

    /**
     * Request and result code are both 1016. Any version data arrives only inside the completion
     * map, which this method passes on without reading.
     */
    fun readPatchVersion(device: Device, callback: Callback?) {
        // 设置请求参数
        val request = CommandRequest.Builder().setTimeout(8000).setType(1016).build()

        val finalCallback: Callback = object : Callback {
            override fun onStart() {
                callback?.onStart()
            }

            override fun onComplete(map: Map<String, Any>?) {
                map?.let {
                    "readPatchVersion onComplete: ${gson.toJson(it)}"
                }

                callback?.onComplete(map)
                postResult(
                    ApiResult(
                        1016,
                        map
                    )
                )
            }

            // A timeout or transport failure reported by the SDK comes through here and is
            // published under 1016 with the SDK's code and message.
            override fun onError(errorCode: Int, message: String) {
                "readPatchVersion onBeforeDFUError:%s %s".format(errorCode, message)
                callback?.onError(errorCode, message)
                postResult(
                    ApiResult(
                        1016,
                        errorCode,
                        message
                    )
                )
            }
        }

        // 发送请求
        sendCommand(device, request, finalCallback)
    }

    /**
     * Sends type 1005 and publishes under 1005. The caller gets the raw map, and this method
     * interprets no field of it.
     */
    fun selfTest(device: Device, callback: Callback?) {
        // 设置请求参数
        val request = CommandRequest.Builder().setTimeout(8000).setType(1005).build()

        val finalCallback: Callback = object : Callback {
            override fun onStart() {
                callback?.onStart()
            }

            override fun onComplete(map: Map<String, Any>?) {
                map?.let {
                    "selfTest onComplete: ${gson.toJson(it)}"
                }
                callback?.onComplete(map)
                postResult(
                    ApiResult(
                        1005,
                        map
                    )
                )
            }

            override fun onError(errorCode: Int, message: String) {
                "selfTest onBeforeDFUError:%s %s".format(errorCode, message)
                callback?.onError(errorCode, message)
                postResult(
                    ApiResult(
                        1005,
                        errorCode,
                        message
                    )
                )
            }
        }

        // 发送请求
        sendCommand(device, request, finalCallback)
    }

    /**
     * The request carries only a timeout and type 1006; this method adds no clock value to it.
     */
    fun setPatchClock(device: Device, callback: Callback?) {
        // 设置请求参数
        val request = CommandRequest.Builder().setTimeout(8000).setType(1006).build()

        val finalCallback: Callback = object : Callback {
            override fun onStart() {
                callback?.onStart()
            }

            override fun onComplete(map: Map<String, Any>?) {
                map?.let {
                    "setPatchClock onComplete: ${gson.toJson(it)}"
                }
                callback?.onComplete(map)
                postResult(
                    ApiResult(
                        1006,
                        map
                    )
                )
            }

            override fun onError(errorCode: Int, message: String) {
                "setPatchClock onBeforeDFUError:%s %s".format(errorCode, message)
                callback?.onError(errorCode, message)
                postResult(
                    ApiResult(
                        1006,
                        errorCode,
                        message
                    )
                )
            }
        }

        // 发送请求
        sendCommand(device, request, finalCallback)
    }

    /**
     * Sends type 1007 and publishes under 1007. Like every command here, it returns at once, and
     * the outcome arrives later through the wrapper.
     */
    fun startOta(device: Device, callback: Callback?) {
        // 设置请求参数
        val request = CommandRequest.Builder().setTimeout(8000).setType(1007).build()

        val finalCallback: Callback = object : Callback {
            override fun onStart() {
                callback?.onStart()
            }

            override fun onComplete(map: Map<String, Any>?) {
                map?.let {
                    "startOTA onComplete: ${gson.toJson(it)}"
                }
                callback?.onComplete(map)
                postResult(
                    ApiResult(
                        1007,
                        map
                    )
                )
            }

            override fun onError(errorCode: Int, message: String) {
                "startOTA onBeforeDFUError:%s %s".format(errorCode, message)
                callback?.onError(errorCode, message)
                postResult(
                    ApiResult(
                        1007,
                        errorCode,
                        message
                    )
                )
            }
        }

        // 发送请求
        sendCommand(device, request, finalCallback)
    }

    /**
     * startSampling sends 1009 and stopSampling sends 1010. Nothing in this class tracks whether
     * sampling is running, so either can be sent in any order or repeated.
     */
    fun startSampling(device: Device, callback: Callback?) {
        // 设置请求参数
        val request = CommandRequest.Builder().setTimeout(8000).setType(1009).build()

        val finalCallback: Callback = object : Callback {
            override fun onStart() {
                callback?.onStart()
            }

            override fun onComplete(map: Map<String, Any>?) {
                map?.let {
                    "startSampling onComplete: ${gson.toJson(it)}"
                }
                callback?.onComplete(map)
                postResult(
                    ApiResult(
                        1009,
                        map
                    )
                )
            }

            override fun onError(errorCode: Int, message: String) {
                "startSampling onBeforeDFUError:%s %s".format(errorCode, message)
                callback?.onError(errorCode, message)
                postResult(
                    ApiResult(
                        1009,
                        errorCode,
                        message
                    )
                )
            }
        }

        // 发送请求
        sendCommand(device, request, finalCallback)
    }

    /**
     * Sends type 1010 and publishes under 1010, whether or not a 1009 command was sent earlier.
     */
    fun stopSampling(device: Device, callback: Callback?) {
        // 设置请求参数
        val request = CommandRequest.Builder().setTimeout(8000).setType(1010).build()

        val finalCallback: Callback = object : Callback {
            override fun onStart() {
                callback?.onStart()
            }

            override fun onComplete(map: Map<String, Any>?) {
                map?.let {
                    "stopSampling onComplete: ${gson.toJson(it)}"
                }
                callback?.onComplete(map)
                postResult(
                    ApiResult(
                        1010,
                        map
                    )
                )
            }

            override fun onError(errorCode: Int, message: String) {
                "stopSampling onBeforeDFUError:%s %s".format(errorCode, message)
                callback?.onError(errorCode, message)
                postResult(
                    ApiResult(
                        1010,
                        errorCode,
                        message
                    )
                )
            }
        }

        // 发送请求
        sendCommand(device, request, finalCallback)
    }

    /**
     * Sends type 1002 and publishes under 1002. No upload state is kept here, so cancelUploadFlash
     * (1003) can be sent whether or not this command ran.
     */
    fun uploadFlash(device: Device, callback: Callback?) {
        // 设置请求参数
        val request = CommandRequest.Builder().setTimeout(8000).setType(1002).build()

        val finalCallback: Callback = object : Callback {
            override fun onStart() {
                callback?.onStart()
            }

            override fun onComplete(map: Map<String, Any>?) {
                map?.let {
                    "uploadFlash onComplete: ${gson.toJson(it)}"
                }
                callback?.onComplete(map)
                postResult(
                    ApiResult(
                        1002,
                        map
                    )
                )
            }

            override fun onError(errorCode: Int, message: String) {
                "uploadFlash onBeforeDFUError:%s %s".format(errorCode, message)
                callback?.onError(errorCode, message)
                postResult(
                    ApiResult(
                        1002,
                        errorCode,
                        message
                    )
                )
            }
        }

        // 发送请求
        sendCommand(device, request, finalCallback)
    }

    /**
     * Sends type 1001 and publishes under 1001. The map it passes on is not inspected here.
     */
    fun checkFlashDataStatus(device: Device, callback: Callback?) {
        // 设置请求参数
        val request = CommandRequest.Builder().setTimeout(8000).setType(1001).build()

        val finalCallback: Callback = object : Callback {
            override fun onStart() {
                callback?.onStart()
            }

            override fun onComplete(map: Map<String, Any>?) {
                map?.let {
                    "checkFlashDataStatus onComplete: ${gson.toJson(it)}"
                }


                callback?.onComplete(map)
                postResult(
                    ApiResult(
                        1001,
                        map
                    )
                )
            }

            override fun onError(errorCode: Int, message: String) {
                "checkFlashDataStatus onBeforeDFUError:%s %s".format(errorCode, message)
                callback?.onError(errorCode, message)
                postResult(
                    ApiResult(
                        1001,
                        errorCode,
                        message
                    )
                )
            }
        }

        // 发送请求
        sendCommand(device, request, finalCallback)
    }

    /**
     * Sends type 1003 and publishes under 1003, as a command of its own. It does not stop or alter
     * any callback already waiting for a 1002 result.
     */
    fun cancelUploadFlash(device: Device, callback: Callback?) {
        // 设置请求参数
        val request = CommandRequest.Builder().setTimeout(8000).setType(1003).build()

        val finalCallback: Callback = object : Callback {
            override fun onStart() {
                callback?.onStart()
            }

            override fun onComplete(map: Map<String, Any>?) {
                map?.let {
                    "cancelUploadFlash onComplete: ${gson.toJson(it)}"
                }
                callback?.onComplete(map)
                postResult(
                    ApiResult(
                        1003,
                        map
                    )
                )
            }

            override fun onError(errorCode: Int, message: String) {
                "cancelUploadFlash onBeforeDFUError:%s %s".format(errorCode, message)
                callback?.onError(errorCode, message)
                postResult(
                    ApiResult(
                        1003,
                        errorCode,
                        message
                    )
                )
            }
        }

        // 发送请求
        sendCommand(device, request, finalCallback)
    }

    /**
     * Reads events on each call, so it uses whatever observable setEvents stored last. It runs on
     * whichever thread delivers the SDK callback.
     */
    private fun postResult(result: ApiResult) {
        events.dispatchChanged(result)
    }

    /**
     * Drops the request when BaseDeviceManager reports UnConnect. In that case no onStart,
     * onComplete or onError ever reaches the wrapper, so neither the caller nor the observers hear
     * anything. Every other state lets the command through.
     */
    private fun sendCommand(device: Device, request: CommandRequest, callback: Callback) {
        if (BaseDeviceManager.currentConnectState() != ConnectionState.UnConnect) {
            // The shared VitalClient runs the request, and every result comes back through the
            // wrapper built by the calling method.
            VitalClient.getInstance().execute(device, request, callback)
        }
    }
}
