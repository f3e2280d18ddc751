/*
 * Bridges bound clients and the device layer over Android Messenger IPC. Clients bind through
 * onBind, which hands out the binder of a main-looper Handler. Commands they send are dispatched
 * by what-code to methods that drive DeviceManager, DeviceCommander, AccountManager or shared
 * preferences. In the other direction, device, DFU, scan and account callbacks pack their
 * arguments into a Bundle and broadcast it to every registered client Messenger. The clients list
 * is the shared state: register, unregister and broadcast all touch it under the instance lock,
 * and a client receives broadcasts only after its MSG_REGISTER has been handled.
 */
package app.device.connect

import android.annotation.SuppressLint
import android.app.Service
import android.arch.lifecycle.Observer
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.preference.PreferenceManager

import app.device.manager.ApiResult
import app.device.manager.BaseDeviceManager
import app.device.manager.ConnectionState
import app.device.manager.DeviceCommander
import com.brirotro.baselibrary.log.LogManager as DataStore
import app.config2.AppConstants
import app.account.AccountManager
import app.event.SyncMlEvent

import com.brirotro.cardiacscout.device.FlashState
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.sdk.data.stream.afib.EventHandler
import com.brirotro.sdk.model.Device

import org.greenrobot.eventbus.EventBus

import java.util.ArrayList

class DeviceServiceController(private val context: Context) : DeviceController {

    /**
     * Reply messengers of registered clients; every read and write of this list happens inside
     * synchronized(this).
     */
    private val clients: MutableList<Messenger> = ArrayList()

    /**
     * Set only by onBind; because it is lateinit, reading it before the first bind throws.
     */
    private lateinit var service: Service

    /**
     * Runs on the main looper, so inbound commands execute on the main thread one at a time, in
     * arrival order. Each case reads the keys its sender must put in the bundle; if a Serializable
     * key is missing, the cast to a non-null type throws.
     */
    private val messenger: Messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val bundle = msg.data
            when (msg.what) {
                MSG_SET_CONNECTED -> setConnected(bundle.getBoolean("data"))
                MSG_SET_AUTO_CONNECT -> setAutoConnect(bundle.getBoolean("data"))
                MSG_SET_SCANNING -> setScanning(bundle.getBoolean("data"))
                // value1 carries the client's logging flag, which registerClient copies into
                // AppConstants.logEnabled.
                MSG_REGISTER -> registerClient(msg.replyTo, bundle.getBoolean("value1"))
                MSG_UNREGISTER -> unregisterClient(msg.replyTo)
                MSG_REMOVE_DEVICE -> removeDevice(bundle.getSerializable("device") as DeviceModel)
                MSG_SHOW_LOADING -> showLoading()
                MSG_DISCONNECT -> disconnect()
                MSG_SET_ACCOUNT -> setAccount(bundle.getSerializable("user") as Account)
                MSG_DEVICE_LOST -> onDeviceLost()
                MSG_FLASH_READY -> onFlashReady()
                MSG_SET_ACCOUNT_TOKEN -> setAccountToken(
                    bundle.getSerializable("data") as Account,
                    bundle.getString("token")
                )
                MSG_CLEAR_STATE -> clearState()
                MSG_CONNECT -> connect()
                // value1 and value2 become the start and end passed to
                // EventHandler.setStartCondition.
                MSG_SET_RANGE -> setRange(bundle.getInt("value1"), bundle.getInt("value2"))
                MSG_HIDE_LOADING -> hideLoading()
                MSG_DATA_READY -> onDataReady()
                MSG_REFRESH -> refresh()
                MSG_STOP_SCAN -> stopScan()
                MSG_SET_FIRMWARE -> setFirmware(
                    bundle.getParcelable("value1"),
                    bundle.getString("value2")
                )
                else -> super.handleMessage(msg)
            }
        }
    })

    init {
        // Each non-null ApiResult emitted by DeviceCommander's events is forwarded to clients as
        // MSG_RESULT; null emissions are dropped.
        DeviceCommander.getEvents().registerObserver(object : Observer<ApiResult> {
            override fun onChanged(result: ApiResult?) {
                if (result != null) {
                    handleResult(result)
                }
            }
        })
    }

    override fun addDevice(device: DeviceModel) {
        val data = Bundle().apply {
            putSerializable("device", device)
        }
        sendMessage(MSG_DEVICE_ADDED, data)
    }

    override fun setRecording(isLowBattery: Boolean) {
        val data = Bundle().apply {
            putBoolean("isLowBattery", isLowBattery)
        }
        sendMessage(MSG_LOW_BATTERY, data)
    }

    override fun setAutoConnect(autoConnect: Boolean) {
        // Stored under notificationDisconnection in the default shared preferences; apply() writes
        // asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean("notificationDisconnection", autoConnect).apply()
    }

    override fun disconnect() {
        // Detaches by clearing DeviceManager's callback rather than by issuing a device command.
        DeviceManager.getInstance(context).attachCallback(null)
    }

    override fun refresh() {
        DeviceManager.getInstance(context).startScanning()
    }

    override fun onBleReady() {
        sendMessage(MSG_BLE_READY, null)
    }

    override fun onFlashReady() {
        // With no connected device there is nothing to erase. With one, deviceNative is assumed
        // non-null, and the !! throws if it is not.
        if (BaseDeviceManager.connectedDevice == null) return
        DeviceCommander.getInstance(context).eraseFlash(BaseDeviceManager.connectedDevice!!.deviceNative!!, null)
    }

    override fun onDfuFinished() {
        sendMessage(MSG_DFU_FINISHED, null)
    }

    override fun onDeviceLost() {
        // Same guard as onFlashReady, but here the flash data status is queried instead of erased.
        if (BaseDeviceManager.connectedDevice == null) return
        DeviceCommander.getInstance(context).checkFlashDataStatus(BaseDeviceManager.connectedDevice!!.deviceNative!!, null)
    }

    override fun onDataReady() {
        // Turns logging on globally and mirrors the flag into the log store, then posts
        // SyncMlEvent on the default EventBus.
        AppConstants.logEnabled = true
        DataStore.getInstance().isLogEnabled = AppConstants.logEnabled
        EventBus.getDefault().post(SyncMlEvent())
    }

    override fun onDeviceConnected(address: String?) {
        val data = Bundle().apply {
            // Every connection and DFU callback uses this same address key, so a client reads the
            // address the same way whatever the message code.
            putString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address)
        }
        sendMessage(MSG_DEVICE_CONNECTED, data)
    }

    override fun onDeviceConnecting(address: String?) {
        val data = Bundle().apply {
            putString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address)
        }
        sendMessage(MSG_DEVICE_CONNECTING, data)
    }

    override fun onDeviceDisconnected(address: String?) {
        val data = Bundle().apply {
            putString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address)
        }
        sendMessage(MSG_DEVICE_DISCONNECTED, data)
    }

    override fun onDeviceDisconnecting(address: String?) {
        val data = Bundle().apply {
            putString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address)
        }
        sendMessage(MSG_DEVICE_DISCONNECTING, data)
    }

    override fun onDfuAborted(address: String?) {
        val data = Bundle().apply {
            putString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address)
        }
        sendMessage(MSG_DFU_ABORTED, data)
    }

    override fun onDfuCompleted(address: String?) {
        val data = Bundle().apply {
            putString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address)
        }
        sendMessage(MSG_DFU_COMPLETED, data)
    }

    override fun onDfuProcessStarted(address: String?) {
        val data = Bundle().apply {
            putString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address)
        }
        sendMessage(MSG_DFU_PROCESS_STARTED, data)
    }

    override fun onDfuProcessStarting(address: String?) {
        val data = Bundle().apply {
            putString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address)
        }
        sendMessage(MSG_DFU_PROCESS_STARTING, data)
    }

    override fun onEnablingDfuMode(address: String?) {
        val data = Bundle().apply {
            putString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address)
        }
        sendMessage(MSG_ENABLING_DFU_MODE, data)
    }

    override fun onError(address: String?, error: Int, errorType: Int, message: String?) {
        val data = Bundle().apply {
            // EXTRA_DATA holds the error code here but the percentage in MSG_PROGRESS_CHANGED, so
            // the message code tells the client which one it is. The message argument is not
            // forwarded.
            putString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address)
            putInt("no.nordicsemi.android.dfu.extra.EXTRA_DATA", error)
            putInt("no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE", errorType)
        }
        sendMessage(MSG_ERROR, data)
    }

    override fun onFirmwareValidating(address: String?) {
        val data = Bundle().apply {
            putString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address)
        }
        sendMessage(MSG_FIRMWARE_VALIDATING, data)
    }

    override fun onProgressChanged(
        address: String?,
        percent: Int,
        speed: Float,
        avgSpeed: Float,
        currentPart: Int,
        partsTotal: Int
    ) {
        val data = Bundle().apply {
            putString("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address)
            putInt("no.nordicsemi.android.dfu.extra.EXTRA_DATA", percent)
            putFloat("no.nordicsemi.android.dfu.extra.EXTRA_SPEED_B_PER_MS", speed)
            putFloat("no.nordicsemi.android.dfu.extra.EXTRA_AVG_SPEED_B_PER_MS", avgSpeed)
            putInt("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", currentPart)
            putInt("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", partsTotal)
        }
        sendMessage(MSG_PROGRESS_CHANGED, data)
    }

    override fun onStartScan() {
        sendMessage(MSG_SCAN_STARTED, null)
    }

    override fun onStopScan() {
        sendMessage(MSG_SCAN_STOPPED, null)
    }

    override fun stopScan() {
        DeviceManager.getInstance(context).stopScanning()
    }

    override fun clearState() {
        // Clearing state is a full logout through AccountManager.
        AccountManager.getInstance(context).logout()
    }

    override fun setScanning(s: Boolean) {
        // Stored under notificationMute.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean("notificationMute", s).apply()
    }

    override fun setConnected(s: Boolean) {
        // Stored under notificationLowBattery. This is the same preference that registerClient
        // reads, defaulting to true, to decide the low-battery flag it sends.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("notificationLowBattery", s).apply()
    }

    override fun setEnabled(b: Boolean) {
        val data = Bundle().apply {
            putBoolean("disconnectedManual", b)
        }
        // Broadcast as MSG_DISCONNECTED_MANUAL, with the flag under disconnectedManual.
        sendMessage(MSG_DISCONNECTED_MANUAL, data)
    }

    override fun setFirmware(uri: Uri?, action: String?) {
        DeviceManager.getInstance(context).onBroadcast(uri, action)
    }

    override fun setSdkDevice(device: Device) {
        val data = Bundle().apply {
            putSerializable("data", device)
        }
        sendMessage(MSG_SDK_DEVICE, data)
    }

    override fun connect() {
        DeviceManager.getInstance(context).onReady()
    }

    override fun showLoading() {
        // Stops DeviceManager, while hideLoading and connect both call onReady and so have the
        // same effect as each other.
        DeviceManager.getInstance(context).onStop()
    }

    override fun hideLoading() {
        DeviceManager.getInstance(context).onReady()
    }

    override fun setRange(start: Int, end: Int) {
        EventHandler.setStartCondition(start, end)
    }

    override fun setConnectionState(connectionState: ConnectionState) {
        val data = Bundle().apply {
            putSerializable("data", connectionState)
        }
        sendMessage(MSG_CONNECTION_STATE, data)
    }

    override fun setProgress(percent: Int) {
        val data = Bundle().apply {
            // The percent is sent as MSG_CONTENT_ERROR under the contentError key.
            putInt("contentError", percent)
        }
        sendMessage(MSG_CONTENT_ERROR, data)
    }

    override fun setAccountToken(account: Account, token: String?) {
        // The account is saved before the token, both through AccountManager.
        AccountManager.getInstance(context).saveAccount(account)
        AccountManager.saveToken(context, token)
    }

    /**
     * Adds the client and then broadcasts a snapshot of the current state. Because broadcast goes
     * to all clients, those already registered receive the snapshot too.
     */
    private fun registerClient(messenger: Messenger, debug: Boolean) {
        // The logging flag is process-wide, so the client that registered last decides it.
        AppConstants.logEnabled = debug
        synchronized(this) { clients.add(messenger) }
        // UnConnect sends MSG_DISCONNECTED_MANUAL(true). Connected sends MSG_DEVICE_ADDED and
        // requires connectedDevice to be non-null. Any other state sends neither.
        if (BaseDeviceManager.connectState == ConnectionState.UnConnect) {
            setEnabled(true)
        } else if (BaseDeviceManager.connectState == ConnectionState.Connected) {
            addDevice(BaseDeviceManager.connectedDevice!!)
        }

        // State and device are sent whichever branch ran; setDevice sends an empty bundle when
        // there is no device.
        setConnectionState(BaseDeviceManager.connectState)
        setDevice(BaseDeviceManager.connectedDevice)

        // Low battery is reported only if the preference is on (true when never set) and the
        // percent is known and at most 30. For example, 25 or 30 sends true, while 31 or an
        // unknown percent sends false.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notificationLowBattery", true)
                && BaseDeviceManager.connectedDevice?.batteryInfo?.percent != null
                && BaseDeviceManager.connectedDevice?.batteryInfo?.percent!! <= 30) {
            setRecording(true)
        } else {
            setRecording(false)
        }
    }

    private fun unregisterClient(messenger: Messenger) {
        // Removing a messenger that was never added does nothing.
        synchronized(this) { clients.remove(messenger) }
    }

    override fun setAccount(account: Account) {
        // In the app's own process the account is already the current one, and posting it again
        // would send it back here.
        if (AccountManager.getCurrentAccount(context) !== account) {
            // Compared by identity: an Account deserialized from a message is a new object, so it
            // always triggers updateAccount.
            AccountManager.getInstance(context).updateAccount(account)
        }
    }

    override fun setHealthData(data: HealthData) {
        val bundle = Bundle().apply {
            putParcelable("data", data)
        }
        sendMessage(MSG_HEALTH_DATA, bundle)
    }

    override fun setEvent(it: EventModel) {
        val data = Bundle().apply {
            putParcelable("data", it)
        }
        sendMessage(MSG_EVENT, data)
    }

    override fun setDevice(device: DeviceModel?) {
        val data = Bundle().apply {
            // With no device the bundle stays empty rather than holding null, so clients must
            // treat a missing data key as no device.
            if (device != null) {
                putSerializable("data", device)
            }
        }
        sendMessage(MSG_DEVICE, data)
    }

    override fun handleResult(result: ApiResult) {
        val data = Bundle().apply {
            putSerializable("data", result)
        }
        sendMessage(MSG_RESULT, data)
    }

    override fun setFlashState(it: FlashState) {
        val data = Bundle().apply {
            putParcelable("data", it)
        }
        sendMessage(MSG_FLASH_STATE, data)
    }

    override fun removeDevice(device: DeviceModel) {
        DeviceManager.getInstance(context).connectTo(device)
    }

    private fun sendMessage(what: Int, data: Bundle?) {
        // Single funnel for every outgoing message.
        broadcast(what, data)
    }

    fun onBind(service: Service): IBinder {
        // The returned binder belongs to the one main-looper messenger, so all clients of this
        // instance share a single handler.
        this.service = service
        return messenger.binder
    }

    private fun broadcast(what: Int, data: Bundle?) {
        // One template message is built, and each client gets its own copy through
        // Message.obtain(message), since one Message object cannot be queued more than once.
        val message = Message.obtain(null, what)
        if (data != null) message.data = data
        synchronized(this) {
            val iterator = clients.iterator()
            while (iterator.hasNext()) {
                val client = iterator.next()
                try {
                    client.send(Message.obtain(message))
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    iterator.remove()
                }
            }
        }
    }

    companion object {

        /**
         * Holds only the application context, set in getInstance, so the static reference does not
         * keep an Activity alive.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DeviceServiceController? = null

        // Commands received from bound clients
        private val MSG_REGISTER = 100
        private val MSG_UNREGISTER = 101
        private val MSG_REMOVE_DEVICE = 102
        private val MSG_SHOW_LOADING = 103
        private val MSG_DISCONNECT = 104
        private val MSG_SET_ACCOUNT = 105
        private val MSG_DEVICE_LOST = 106
        private val MSG_FLASH_READY = 107
        private val MSG_SET_ACCOUNT_TOKEN = 108
        private val MSG_CLEAR_STATE = 109
        private val MSG_CONNECT = 110
        private val MSG_SET_RANGE = 111
        private val MSG_HIDE_LOADING = 112
        private val MSG_DATA_READY = 113
        private val MSG_REFRESH = 114
        private val MSG_STOP_SCAN = 115
        private val MSG_SET_FIRMWARE = 116
        /**
         * Preference-setting commands use a separate 200 range.
         */
        private val MSG_SET_CONNECTED = 200
        private val MSG_SET_AUTO_CONNECT = 201
        private val MSG_SET_SCANNING = 202

        // Messages sent to bound clients
        private val MSG_DEVICE = 100
        /**
         * Outbound codes start again at 100 and overlap the inbound ones, for example 100 is both
         * MSG_REGISTER and MSG_DEVICE. Direction alone separates them, since the handler
         * interprets only client commands.
         */
        private val MSG_HEALTH_DATA = 101
        private val MSG_EVENT = 102
        private val MSG_RESULT = 103
        private val MSG_CONNECTION_STATE = 104
        private val MSG_CONTENT_ERROR = 105
        private val MSG_DEVICE_ADDED = 106
        private val MSG_DISCONNECTED_MANUAL = 107
        private val MSG_LOW_BATTERY = 108
        private val MSG_BLE_READY = 109
        private val MSG_FLASH_STATE = 110
        private val MSG_SCAN_STARTED = 111
        private val MSG_SCAN_STOPPED = 112
        private val MSG_SDK_DEVICE = 113
        private val MSG_DFU_FINISHED = 114
        private val MSG_DEVICE_CONNECTING = 115
        private val MSG_DEVICE_CONNECTED = 116
        private val MSG_DFU_PROCESS_STARTING = 117
        private val MSG_DFU_PROCESS_STARTED = 118
        private val MSG_ENABLING_DFU_MODE = 119
        private val MSG_PROGRESS_CHANGED = 120
        private val MSG_FIRMWARE_VALIDATING = 121
        private val MSG_DEVICE_DISCONNECTING = 122
        private val MSG_DEVICE_DISCONNECTED = 123
        private val MSG_DFU_COMPLETED = 124
        private val MSG_DFU_ABORTED = 125
        private val MSG_ERROR = 126

        fun getInstance(ctx: Context): DeviceServiceController {
            // Double-checked locking over the volatile field. The second check stops two threads
            // that both saw null from creating two instances, each of which would register its own
            // event observer.
            if (instance == null) {
                synchronized(DeviceServiceController::class.java) {
                    if (instance == null) {
                        instance = DeviceServiceController(ctx.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }
}
