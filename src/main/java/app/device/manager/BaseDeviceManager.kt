package app.device.manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.support.annotation.CallSuper
import android.support.annotation.UiThread
import android.text.TextUtils

import app.concurrency.AppExecutors
import app.config2.AppConstants
import app.model.DeviceHolder as DeviceChangeEvent
import app.model.MutableFlag as DisconnectEvent
import app.model.CounterValue as DisconnectedEvent
import app.model.BlankMarker as EventEnterGodMode
import app.model.PlainMarker as ShowProgressDialogEvent

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.brirotro.cardiacscout.broadcast.BluetoothBroadcastReceiver
import com.brirotro.cardiacscout.broadcast.LocationBroadcastReceiver
import com.brirotro.cardiacscout.device.FlashState
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.sdk.VitalClient
import com.brirotro.sdk.data.stream.afib.EventHandler

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Base class for managing a connected device.
 *
 * Be sure that you add your startup to [.start].
 * When you feel the need to remove objects or references the system has first
 * obtained, implement [.stop].
 *
 * This class supplies shared static state such as [.connectedDevice] and [.connectState].
 * For your convenience, you can use [.updateDevice] and [.applyConnectState]
 * to update these static variables and be certain listeners are notified through the [EventBus].
 */
abstract class BaseDeviceManager(val context: Context) {
    /**
     * Only a flag: start and stop set it, but nothing in this class checks it.
     */
    private var started = false

    /**
     * Callback run once [.disconnect] has finished
     */
    private var callback: CompletionCallback? = null
    val gson: Gson

    /**
     * Responsible for connect to specified devices
     *
     * @param device which want connect to
     */
    @UiThread
    abstract fun connectTo(device: DeviceModel)
    open fun beginConnect() {
        // Connecting is posted before the progress dialog event, so a dialog subscriber already
        // sees the new state.
        applyConnectState(ConnectionState.Connecting)
        EventBus.getDefault().post(ShowProgressDialogEvent())
    }

    /**
     * Call before start receiving events
     */
    @CallSuper
    open fun start() {
        started = true
    }

    /**
     * Call after all of your custom actions are done
     */
    @CallSuper
    open fun stop() {
        started = false
    }

    /**
     * Receives a broadcast message.
     *
     * @param uri the uri passed along with the message
     * @param message the message
     */
    abstract fun onBroadcast(uri: Uri?, message: String?)

    abstract fun onReady()

    open fun release() {}

    /**
     * Reconnects to the last device when the link is down.
     */
    abstract fun onStop()

    /**
     * Receive enter god mode event and switch the SDK logging accordingly
     * @param event EventBus Object
     */
    @Subscribe
    fun onEventEnterGodMode(event: EventEnterGodMode) {
        // The flag is read from AppConstants when the event arrives; nothing in the event itself
        // is used.
        if (AppConstants.logEnabled) {
            VitalClient.getInstance().openLog()
        } else {
            VitalClient.getInstance().closeLog()
        }
        EventHandler.setLoggable(AppConstants.logEnabled)
    }

    /**
     * Test if this startup class has executed its [.start] method
     *
     * @return true if this was started.
     */
    fun isStarted(): Boolean {
        return started
    }

    /**
     * Tick @[.start] into boolean form
     *
     * @param started should be set to true after the system is successfully started.
     */
    fun setStarted(started: Boolean) {
        this.started = started
    }

    /**
     * Stores the device as the connected one, saves it as the last device
     * and notifies listeners.
     */
    open fun onDeviceConnected(device: DeviceModel) {
        // Set before persisting and before Connected is posted, so Connected subscribers can read
        // the new device. apply() writes in the background.
        connectedDevice = device
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString(lastDeviceKey, gson.toJson(connectedDevice))
            .apply()
        applyConnectState(ConnectionState.Connected)
        EventBus.getDefault().post(DeviceChangeEvent(device))
    }

    /**
     * Update [.connectedDevice].
     *
     * @param device which [.connectedDevice] holds
     */
    @CallSuper
    open fun updateDevice(device: DeviceModel?) {
        // A non-null device is posted as the event itself. Null only clears the field and posts
        // nothing.
        connectedDevice = device
        if (device != null) {
            EventBus.getDefault().post(device)
        }
    }

    /**
     * This gets the last device you successfully connected to.
     *
     * @return the last device you connected to
     */
    fun loadLastDevice(): DeviceModel? {
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains(lastDeviceKey)) {
            return null
        }
        val json = PreferenceManager.getDefaultSharedPreferences(context).getString(lastDeviceKey, null)
        // A missing or empty entry gives null. A malformed entry makes Gson throw rather than
        // return null.
        return if (TextUtils.isEmpty(json)) {
            null
        } else gson.fromJson(json, DeviceModel::class.java)
    }

    /**
     * This clears [.connectedDevice], applies the connect state
     * of UnConnect and fires the
     * [DisconnectedEvent] event.
     */
    open fun onDisconnected2(reason: Int) {
        connectedDevice = null
        applyConnectState(ConnectionState.UnConnect)
        EventBus.getDefault().post(DisconnectedEvent(reason))
    }

    /**
     * This clears [.connectedDevice], resets and posts the [.flashState],
     * applies the connect state of UnConnect and fires the
     * [DisconnectEvent] event. Afterwards the attached callback is run and dropped.
     *
     * @param sendEvent value passed on with the event
     */
    open fun disconnect2(sendEvent: Boolean) {
        // Order matters: the device and flash state are cleared before UnConnect is posted, so
        // subscribers reacting to the state change already see no device. applyDevice(null) posts
        // nothing, so listeners learn of the loss only from the state and DisconnectEvent.
        connectedDevice = null
        // flashState is one shared instance; reset mutates it in place and that same object is
        // posted.
        flashState.reset()
        publishFlashState(flashState)
        applyConnectState(ConnectionState.UnConnect)
        applyDevice(null)
        EventBus.getDefault().post(DisconnectEvent(sendEvent))
        // The callback field is read when the main executor runs this, not when disconnect is
        // called. It runs after the events above have been posted and is then dropped, so it fires
        // at most once per attach.
        AppExecutors.getInstance().mainExecutor().execute {
            callback?.onComplete()
            callback = null
        }
    }

    /**
     * The callback is run once [.disconnect] has finished.
     *
     * @param callback object to describe on completion
     */
    @CallSuper
    @UiThread
    open fun attachCallback(callback: CompletionCallback?) {
        this.callback = callback
    }

    /**
     * Apply the connection to any listeners
     *
     * @param connectState a State to apply
     */
    open fun applyConnectState(connectState: ConnectionState) {
        // The check is against the static state shared by every manager, so listeners only get
        // transitions. Calling Connecting twice posts once, and a state set by another instance
        // also counts as current.
        if (connectState == BaseDeviceManager.connectState) {
            return
        }
        BaseDeviceManager.connectState = connectState
        EventBus.getDefault().post(BaseDeviceManager.connectState)
    }

    /**
     * Change the device under management
     *
     * @param device the new device, or `null`
     */
    fun applyDevice(device: DeviceModel?) {
        updateDevice(device)
    }

    /**
     * The device under management, or `null`
     */
    val device: DeviceModel?
        get() = connectedDevice

    /**
     * Pass a [HealthData] object to any [EventBus]
     *
     * @param healthData data to pass!
     */
    @CallSuper
    open fun onHealthData(healthData: HealthData) {
        EventBus.getDefault().post(healthData)
    }

    /**
     * Pass an [EventModel] message to any [EventBus]
     *
     * @param eventModel data to pass!
     */
    fun onEvent(eventModel: EventModel) {
        EventBus.getDefault().post(eventModel)
    }

    /**
     * Pass FlashState message to any [EventBus]
     *
     * @param flashState data to pass!
     */
    open fun publishFlashState(flashState: FlashState) {
        EventBus.getDefault().post(flashState)
    }

    companion object {
        /**
         * This references the last device you successfully connected to.
         */
        @Volatile
        var connectedDevice: DeviceModel? = null
            @JvmName("connectedDeviceValue") get

        /**
         * The preferences key under which the last connected device is stored.
         *
         * @see .loadLastDevice
         */
        var lastDeviceKey = "lastDevice"

        /**
         * The flash state
         */
        @Volatile
        var flashState = FlashState(
            0, 0, FlashState.UploadState.Querying
        )
            @JvmName("flashStateValue") get

        /**
         * The current state of connection
         * Update using [.applyConnectState]
         */
        @Volatile
        var connectState = ConnectionState.UnConnect
            @JvmName("connectStateValue") get

        fun connectState() = connectState
        fun getConnectState() = connectState
        fun getConnectionState() = connectState
        fun currentConnectState() = connectState
        fun connectedDevice() = connectedDevice
        fun getConnectedDevice() = connectedDevice
        fun currentDevice() = connectedDevice
        fun setCurrentDevice(device: DeviceModel?) {
            connectedDevice = device
        }
        fun flashState() = flashState
        fun getFlashState() = flashState
        fun lastDeviceKey() = lastDeviceKey
        fun getPrefKey() = lastDeviceKey

        fun hasLastDevice(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).contains(lastDeviceKey)
        }

        /**
         * BT can be opened and is able to connect
         *
         * @param context a Context object, which can be accessed anywhere under this application
         * @return `true` if a Bluetooth adapter is present and enabled
         */
        @Synchronized
        fun isBluetoothEnabled(context: Context): Boolean {
            val bluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            // A null adapter means the device has no Bluetooth, which counts as disabled.
            return !(bluetoothAdapter == null || bluetoothAdapter.isEnabled == false)
        }

        /**
         * BLE is a necessary requirement for any sensor to operate.
         * This call tests if the support is present and returns its value.
         *
         * @param context the [Context] to use in checking
         * @return `true` if BLE is supported by this device
         */
        @Synchronized
        fun isBleSupported(context: Context): Boolean {
            return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        }

        /**
         * Test if [LocationManager.GPS_PROVIDER] or [LocationManager.NETWORK_PROVIDER] is enabled.
         * Always `true` below Android M.
         *
         * @param context [Context] which contains this method.
         * @return `true` if a location provider is enabled
         */
        @Synchronized
        fun isLocationEnabled(context: Context): Boolean {
            var isEnabled = true
            // Before M no check is made and the result is true. Any failure reading the providers
            // counts as disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    val locationManager =
                        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                } catch (e: Exception) {
                    isEnabled = false
                }
            }
            return isEnabled
        }

        /**
         * Tests if the application can perform its actions based on BT, BLE and whether the location is enabled.
         *
         * @param context the [Context] to use in checking
         * @return true if supported
         */
        fun isAvailable(context: Context) = isSupported(context)

        fun isSupported(context: Context): Boolean {
            // Short-circuits in this order, so Bluetooth and location are not queried when BLE is
            // unsupported.
            return (isBleSupported(context)
                    && isBluetoothEnabled(context) && isLocationEnabled(context))
        }
    }

    init {

        // Register bluetooth state receiver
        val bluetoothIntentFilter = IntentFilter()
        bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Each constructed manager registers its own receivers on the given context. The location
        // receiver exists only from M on, matching isLocationEnabled.
        context.registerReceiver(BluetoothBroadcastReceiver(), bluetoothIntentFilter)

        // Register location state receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val locationIntentFilter = IntentFilter()
            locationIntentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            context.registerReceiver(LocationBroadcastReceiver(), locationIntentFilter)
        }

        // Register EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The same field filter is used for both directions, so what onDeviceConnected saves is
        // what loadLastDevice can restore. Excluded fields come back with their defaults.
        gson = GsonBuilder()
            .addSerializationExclusionStrategy(GsonFieldFilter())
            .addDeserializationExclusionStrategy(GsonFieldFilter()).create()
    }
}
