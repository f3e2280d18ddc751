/*
 * Connects the app's device-control calls to the TransmissionServer service through a Messenger
 * and routes the service's replies to local handlers. Most controller methods either pack their
 * arguments into a Bundle under an integer code and pass it to sendToService, or act locally
 * through BluetoothDeviceManager, ListenerHolder, EventBus or AccountManager. The reply handler
 * maps each incoming code to one of those local methods. serviceMessenger, serviceLocal and
 * serviceBound are set by serviceConnection and cleared by the unbind and stop methods. Nothing
 * reaches the service until onServiceConnected has run, so a send made before that is silently
 * dropped.
 */
package app.device.service

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.RemoteException
import app.account.AccountManager
import app.config2.AppConstants
import app.device.connect.DeviceController
import app.device.listener.ListenerHolder
import app.device.manager.ApiResult as CommandCallback
import app.device.manager.ConnectionState as ConnectState
import app.device.manager.DeviceCommander
import app.model.ActiveFlag
import com.brirotro.cardiacscout.device.FlashState
import com.brirotro.cardiacscout.device.server.TransmissionServer
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.sdk.model.Device
import no.nordicsemi.android.error.GattError
import org.greenrobot.eventbus.EventBus

/**
 * Client side of [TransmissionServer]: sends commands to the service through a [Messenger]
 * and dispatches the messages the service sends back.
 */
class DeviceServiceClient private constructor(private val context: Context) : DeviceController {
    /**
     * Sends code 116 with the uri under "value1" and the firmware string under "value2"; either
     * may be null and is stored as is.
     */
    override fun setFirmware(
        uri: Uri?, firmware: String?
    ) {
        sendToService(116, Bundle().also {
            it.putParcelable("value1", uri)
            it.putString("value2", firmware)
        })
    }

    /**
     * Stays in this process: the flag is posted on EventBus as an ActiveFlag. Reply code 108
     * reaches here with the "isLowBattery" value.
     */
    override fun setRecording(value: Boolean) {
        EventBus.getDefault().post(ActiveFlag(value))
    }

    /**
     * Sends code 202 with the flag under "data".
     */
    override fun setScanning(value: Boolean) {
        sendToService(202, Bundle().also { it.putBoolean("data", value) })
    }

    /**
     * Passes the value to BluetoothDeviceManager.setScanning; reply code 107 calls this with the
     * "disconnectedManual" boolean.
     */
    override fun setEnabled(value: Boolean) {
        (BluetoothDeviceManager.getInstance(context)).setScanning(value)
    }

    override fun setEvent(eventData: EventModel) {
        (BluetoothDeviceManager.getInstance(context)).setEvent(eventData)
    }

    override fun addDevice(device: DeviceModel) {
        (BluetoothDeviceManager.getInstance(context)).addDevice(device)
    }

    /**
     * Has two paths. With no messenger yet, it starts the service with action 102, the device, the
     * current account and the log flag as extras, then binds. With a messenger, it sends code 102
     * with only the device.
     */
    override fun removeDevice(device: DeviceModel) {

        if (serviceMessenger == null) {
            val intent = Intent(
                context, TransmissionServer::class.java
            ).apply {
                putExtra(
                    "action",
                    102
                )
                putExtra("device", device)
                putExtra("user", AccountManager.getCurrentAccount(context))
                putExtra("value1", AppConstants.logEnabled)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // startForegroundService is available only from API 26 (O), so older releases fall
            // back to startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            // Binding after the start means onServiceConnected later sets serviceMessenger, and
            // only then can later calls use the message path.
            bindToService()
        } else {
            sendToService(102, Bundle().also { it.putSerializable("device", device) })
        }
    }

    override fun onStartScan() {
        (BluetoothDeviceManager.getInstance(context)).start()
    }

    override fun onStopScan() {
        (BluetoothDeviceManager.getInstance(context)).stop()
    }

    override fun stopScan() {
        sendEmpty(115)
    }

    override fun disconnect() {
        sendEmpty(104)
    }

    override fun connect() {
        sendEmpty(112)
    }

    /**
     * For Connecting, the manager gets onFlashReady before the new state, so it sees those two
     * calls in that order; other states skip the first call.
     */
    override fun setConnectionState(connectState: ConnectState) {
        if (connectState == ConnectState.Connecting) {
            (BluetoothDeviceManager.getInstance(context)).onFlashReady()
        }
        (BluetoothDeviceManager.getInstance(context)).setConnectionState(
            connectState
        )
    }

    override fun refresh() {
        sendEmpty(114)
    }


    override fun onDeviceLost() {
        sendEmpty(106)
    }

    override fun onFlashReady() {
        sendEmpty(107)
    }

    /**
     * Sends code 105 with the account serialized under "user".
     */
    override fun setAccount(account: Account) {
        sendToService(105, Bundle().also {
            it.putSerializable("user", account)
        })
    }

    override fun clearState() {
        sendEmpty(109)
    }

    /**
     * Handled in this process by DeviceCommander; reply code 103 delivers its argument here.
     */
    override fun handleResult(commandCallback: CommandCallback) {
        DeviceCommander.getInstance().dispatchChanged(commandCallback)
    }

    override fun showLoading() {
        sendEmpty(110)
    }

    /**
     * Sends the code with no Bundle attached, so the service receives only msg.what and replyTo.
     */
    private fun sendEmpty(code: Int) {
        sendToService(code, null)
    }

    override fun onDataReady() {
        sendEmpty(113)
    }

    override fun setProgress(progress: Int) {
        (BluetoothDeviceManager.getInstance(context)).setProgress(
            progress
        )
    }

    /**
     * Logs out the current account through AccountManager; reply code 109 triggers this.
     */
    override fun onBleReady() {
        AccountManager.getInstance(context).logout()
    }

    /**
     * Sends code 200 with the flag under "data".
     */
    override fun setConnected(value: Boolean) {
        sendToService(
            200, Bundle().also {
                it.putBoolean("data", value)
            })
    }

    override fun setFlashState(flashState: FlashState) {
        (BluetoothDeviceManager.getInstance(context)).setFlashState(flashState)
    }

    /**
     * Sends code 111 with start under "value1" and end under "value2", with no ordering check
     * between them.
     */
    override fun setRange(start: Int, end: Int) {
        sendToService(111, Bundle().also {
            it.putInt("value1", start)
            it.putInt("value2", end)
        })
    }

    override fun setHealthData(healthData: HealthData) {
        (BluetoothDeviceManager.getInstance(context)).setHealthData(healthData)
    }

    override fun setDevice(model: DeviceModel?) {
        (BluetoothDeviceManager.getInstance(context)).setDevice(model)
    }

    /**
     * Sends code 108 with the account under "data" and a token that may be null;
     * onServiceConnected also calls this once a binding is made.
     */
    override fun setAccountToken(account: Account, token: String?) {
        sendToService(108, Bundle().also {
            it.putSerializable("data", account)
            it.putString("token", token)
        })
    }

    /**
     * Works like removeDevice with action 103 and no device extra: it starts and binds when there
     * is no messenger, and otherwise sends the empty code 103.
     */
    override fun hideLoading() {
        if (serviceMessenger == null) {
            val intent = Intent(
                context, TransmissionServer::class.java
            ).apply {
                putExtra(
                    "action",
                    103
                )
                putExtra("user", AccountManager.getCurrentAccount(context))
                putExtra("value1", AppConstants.logEnabled)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {

                context.startService(intent)
            }
            bindToService()
        } else {
            sendEmpty(103)
        }
    }


    override fun setSdkDevice(deviceNative: Device) {
        (BluetoothDeviceManager.getInstance(context)).notifyDeviceFound(deviceNative)
    }

    companion object FACTORY {
        /**
         * The stored context is the application context (see obtain), so no Activity is held by
         * this static field.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DeviceServiceClient? = null

        /**
         * Reply codes whose content TransmissionServer has already posted on this process's
         * EventBus (or DeviceCommander's observable) when it runs in this process.
         */
        private val LOCAL_ECHOES = setOf(100, 101, 102, 103, 105, 106, 108)

        /**
         * create, getInstance, get and obtain all return the same instance.
         */
        fun create(ctx: Context) = obtain(ctx)

        fun getInstance(ctx: Context) = obtain(ctx)

        operator fun get(ctx: Context) = obtain(ctx)

        fun obtain(ctx: Context): DeviceServiceClient {
            if (instance == null) {
                synchronized(
                    DeviceServiceClient::class.java
                ) {
                    if (instance == null) {
                        instance =
                            DeviceServiceClient(
                                ctx.applicationContext,
                            )
                    }
                }
            }
            // Non-null here because the block above assigned it whenever it was null.
            return instance!!
        }
    }

    /**
     * Null until onServiceConnected; set back to null on disconnect, unbind and stop. While it is
     * null, sendToService drops every message.
     */
    private var serviceMessenger: Messenger? = null

    // True when the bound TransmissionServer runs in this process (its binder is a local Binder)
    private var serviceLocal = false

    // True while serviceConnection is registered through bindService
    private var serviceBound = false

    // Receives the messages that TransmissionServer sends back through replyTo
    private val replyMessenger = Messenger(object : Handler(Looper.getMainLooper()) {
        // Runs on the main looper. For example, when serviceLocal is true a reply with what 101
        // returns at once because it is in LOCAL_ECHOES, while what 104 still reaches
        // setConnectionState. Codes that are not listed go to the base Handler.
        override fun handleMessage(msg: Message) {
            // Relaying these again here would post them twice and echo them back to the service.
            if (serviceLocal && msg.what in LOCAL_ECHOES) return
            val data = msg.data
            when (msg.what) {
                100 -> {
                    // getSerializable may return null here, and setDevice accepts a null model.
                    setDevice(data.getSerializable("data") as DeviceModel?)

                }
                101 -> {
                    // The class loader is set before unparcelling so the HealthData class can be
                    // resolved from a Bundle built in another process.
                    data.classLoader = HealthData::class.java.classLoader
                    // Requires "data" to be present; a missing value is null and the cast to the
                    // non-null HealthData type throws.
                    setHealthData(data.getParcelable<Parcelable>("data") as HealthData)
                }
                102 -> {
                    data.classLoader = EventModel::class.java.classLoader
                    setEvent(data.getParcelable<Parcelable>("data") as EventModel)
                }
                103 -> {
                    handleResult(data.getSerializable("data") as CommandCallback)

                }
                104 -> {
                    setConnectionState(data.getSerializable("data") as ConnectState)
                }
                105 -> {
                    // The progress value is read from the "contentError" key, and getInt yields 0
                    // when that key is absent.
                    data.getInt("contentError").let { setProgress(it) }
                }
                106 -> {
                    // Unlike most replies, this one reads its device under the "device" key rather
                    // than "data".
                    addDevice(data.getSerializable("device") as DeviceModel)
                }
                107 -> {
                    data.getBoolean("disconnectedManual").let { setEnabled(it) }
                }
                108 -> {
                    data.getBoolean("isLowBattery").let { setRecording(it) }
                }
                109 -> {
                    onBleReady()
                }
                110 -> {
                    // Same class-loader step as for HealthData, here before the FlashState
                    // parcelable is read.
                    data.classLoader = FlashState::class.java.classLoader

                    setFlashState(data.getParcelable<Parcelable>("data") as FlashState)
                }
                111 -> {
                    onStartScan()
                }

                112 -> {
                    onStopScan()
                }
                113 -> {
                    setSdkDevice(data.getSerializable("data") as Device)
                }
                114 -> {
                    onDfuFinished()
                }
                115 -> {
                    // Codes 115 to 126 carry DFU events; each one reads the device address string,
                    // which is null when absent, and forwards it to the matching listener method.
                    onDeviceConnecting(data.getString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"))
                }
                116 -> {
                    onDeviceConnected(data.getString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"))
                }
                117 -> {
                    onDfuProcessStarting(data.getString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"))
                }
                118 -> {
                    onDfuProcessStarted(data.getString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"))
                }
                119 -> {
                    onEnablingDfuMode(data.getString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"))
                }
                120 -> {
                    // Each numeric field defaults to 0 or 0f when its key is missing, so a bare
                    // message still reports progress 0 of 0 parts.
                    onProgressChanged(
                        data.getString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"),
                        data.getInt("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0),
                        data.getFloat(
                            "no.nordicsemi.android.dfu.extra.EXTRA_SPEED_B_PER_MS", 0f
                        ), data.getFloat(
                            "no.nordicsemi.android.dfu.extra.EXTRA_AVG_SPEED_B_PER_MS", 0f
                        ), data.getInt("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 0),
                        data.getInt("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 0)
                    )
                }
                121 -> {
                    onFirmwareValidating(data.getString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"))
                }
                122 -> {
                    onDeviceDisconnecting(data.getString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"))
                }
                123 -> {
                    onDeviceDisconnected(data.getString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"))
                }
                124 -> {
                    onDfuCompleted(data.getString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"))
                }
                125 -> {
                    onDfuAborted(data.getString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"))
                }
                126 -> {
                    val address =
                        data.getString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS")
                    val error = data.getInt("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0)
                    val errorType = data.getInt("no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE", 0)
                    // GattError.parse turns the numeric error into a text message, which is passed
                    // along with the raw code and its type.
                    onError(address, error, errorType, GattError.parse(error))
                }
                else -> super.handleMessage(msg)
            }
        }
    })

    /**
     * Sent first in onServiceConnected, carrying the log flag under "value1" with code 100.
     */
    private fun sendInitialState() {
        val bundle = Bundle()
        bundle.putBoolean("value1", AppConstants.logEnabled)
        sendToService(100, bundle)
    }

    /**
     * Sends the empty code 101.
     */
    private fun sendHealthRequest() {
        sendEmpty(101)
    }

    fun unbindTransmissionService() {
        // unbindService throws if this connection was never bound, so it runs only while a
        // binding is registered.
        if (serviceBound) {
            // Sent while serviceMessenger is still set; if it moved after the clearing below, it
            // would be dropped.
            sendHealthRequest()
            context.unbindService(serviceConnection)
            serviceBound = false
            serviceMessenger = null
        }
    }

    fun stopTransmissionService() {
        val intent = Intent(
            context, TransmissionServer::class.java
        )
        // Unbinds, then stops the service. Clearing the messenger makes later sends no-ops
        // until onServiceConnected runs again.
        if (serviceBound) {
            context.unbindService(serviceConnection)
            serviceBound = false
        }
        // stopService runs whether or not a binding existed. Unbinding first matters because a
        // BIND_AUTO_CREATE binding keeps the service alive even after stopService.
        context.stopService(intent)
        serviceMessenger = null
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. serviceBound becomes true only
     * when bindService reports success, and it is never reset here.
     */
    fun bindToService() {

        val intent = Intent(
            context, TransmissionServer::class.java
        )

        if (context.bindService(
            intent, serviceConnection, Context.BIND_AUTO_CREATE
        )) serviceBound = true
    }

    /**
     * Does nothing while serviceMessenger is null. Each message carries replyTo so the service can
     * answer into replyMessenger. A RemoteException, such as from a dead service process, is
     * printed and that message is lost.
     */
    private fun sendToService(what: Int, bundle: Bundle?) {
        serviceMessenger?.let {
            val msg = Message.obtain(null, what)
            // With no bundle, msg.data is left unset.
            bundle?.let { msg.data = bundle }
            msg.replyTo = replyMessenger
            try {
                it.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            name: ComponentName, service: IBinder
        ) {
            serviceMessenger = Messenger(service)
            // A binder from the same process is the service's own Binder object, while one from
            // another process is a proxy; the reply handler uses this flag to skip LOCAL_ECHOES.
            serviceLocal = service is Binder
            sendInitialState()
            // Sent only when a current account exists.
            AccountManager.getCurrentAccount(context)?.let {
                setAccountToken(it, AccountManager.getToken(context))
            }
        }

        // Called when the service process goes away. serviceBound stays true, so
        // unbindTransmissionService still unregisters the connection later.
        override fun onServiceDisconnected(name: ComponentName) {
            serviceMessenger = null
        }
    }

    /**
     * Sends code 201 with the flag under "data".
     */
    override fun setAutoConnect(value: Boolean) {
        sendToService(201, Bundle().also { it.putBoolean("data", value) })
    }

    /**
     * Only starts the service, with no "action" extra and no binding, so the message path stays
     * closed until bindToService is called.
     */
    fun startTransmissionService() {
        val intent = Intent(
            context, TransmissionServer::class.java
        ).apply {
            putExtra("user", AccountManager.getCurrentAccount(context))
            putExtra("value1", AppConstants.logEnabled)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Each DFU callback below forwards to ListenerHolder.listener when one is set; with no
     * listener, the event is dropped.
     */
    override fun onDfuFinished() {
        ListenerHolder.listener?.onDfuFinished()
    }

    override fun onDeviceConnected(deviceAddress: String?) {
        ListenerHolder.listener?.onDeviceConnected(deviceAddress)
    }

    override fun onDeviceConnecting(deviceAddress: String?) {
        ListenerHolder.listener?.onDeviceConnecting(deviceAddress)
    }

    override fun onDeviceDisconnected(deviceAddress: String?) {
        ListenerHolder.listener?.onDeviceDisconnected(deviceAddress)
    }

    override fun onDeviceDisconnecting(deviceAddress: String?) {
        ListenerHolder.listener?.onDeviceDisconnecting(deviceAddress)
    }

    override fun onDfuAborted(deviceAddress: String?) {
        ListenerHolder.listener?.onDfuAborted(deviceAddress)
    }

    override fun onDfuCompleted(deviceAddress: String?) {
        ListenerHolder.listener?.onDfuCompleted(deviceAddress)
    }

    override fun onDfuProcessStarted(deviceAddress: String?) {
        ListenerHolder.listener?.onDfuProcessStarted(deviceAddress)
    }

    override fun onDfuProcessStarting(deviceAddress: String?) {
        ListenerHolder.listener?.onDfuProcessStarting(deviceAddress)
    }

    override fun onEnablingDfuMode(deviceAddress: String?) {
        ListenerHolder.listener?.onEnablingDfuMode(deviceAddress)

    }

    /**
     * Receives the address, raw error, error type and parsed message from reply code 126.
     */
    override fun onError(deviceAddress: String?, error: Int, errorType: Int, message: String?) {
        ListenerHolder.listener?.onError(deviceAddress, error, errorType, message)
    }

    override fun onFirmwareValidating(deviceAddress: String?) {
        ListenerHolder.listener?.onFirmwareValidating(deviceAddress)
    }

    /**
     * Receives percent, current speed, average speed and part counts from reply code 120; each is
     * 0 when its key was missing.
     */
    override fun onProgressChanged(
        deviceAddress: String?,
        percent: Int,
        speed: Float,
        avgSpeed: Float,
        currentPart: Int,
        partsTotal: Int
    ) {
        ListenerHolder.listener?.onProgressChanged(
            deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal
        )
    }
}
