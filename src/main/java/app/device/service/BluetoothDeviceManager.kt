/*
 * Process-wide singleton that drives the device service through DeviceServiceClient and mirrors
 * its reports into the BaseDeviceManager state. Commands such as connect, scan, firmware and
 * disconnect each create a client from the application context and forward one call. Start and
 * stop post a ReadyFlag on the EventBus after the base state changes. The setter-style methods
 * apply state reported back from the service by calling the matching base method.
 */
package app.device.service

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import app.account.AccountManager
import app.device.manager.BaseDeviceManager
import app.device.manager.CompletionCallback
import app.device.manager.ConnectionState
import app.model.ReadyFlag
import com.brirotro.cardiacscout.device.FlashState
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.sdk.ble.BluetoothScanListener
import com.brirotro.sdk.model.Device
import org.greenrobot.eventbus.EventBus

class BluetoothDeviceManager private constructor(context:Context) : BaseDeviceManager(context) {
    private var scanListener: BluetoothScanListener? = null
    companion object InstanceProvider {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: BluetoothDeviceManager? = null
        @Synchronized
        fun getInstance(context: Context): BluetoothDeviceManager {
            // Built from the application context, so the stored instance does not hold an
            // Activity.
            if (instance == null) {
                synchronized(AccountManager::class.java) {
                    if (instance == null) {
                        instance = BluetoothDeviceManager(context.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }

    override fun connectTo(device: DeviceModel) {
        // onReady asks the client to connect before the given device is removed.
        onReady()
        DeviceServiceClient.FACTORY.create(context).removeDevice(device)
    }

    override fun start() {
        super.start()
        // Posted after super.start so isStarted reflects the new state.
        EventBus.getDefault().post(ReadyFlag(isStarted()))
    }
    override fun stop() {
        // Cleared first, so devices reported after stopping reach no listener.
        scanListener = null
        super.stop()
        EventBus.getDefault().post(ReadyFlag(isStarted()))
    }

    fun stopScan2() {
        DeviceServiceClient.FACTORY.create(context).stopScan()
    }

    override fun onBroadcast(uri: Uri?, s: String?) {
        DeviceServiceClient.FACTORY.create(context).setFirmware(uri, s)
    }

    fun isServiceRunning(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Returns true when any running service has the TransmissionServer class name; the match
        // is on the exact name string.
        for (runningServiceInfo in activityManager.getRunningServices(Int.MAX_VALUE)) {
            if ("com.brirotro.cardiacscout.device.server.TransmissionServer" == runningServiceInfo.service.className) {
                return true
            }
        }
        return false
    }

    override fun onStop() {
        // Acts only when unconnected, when isAvailable passes and when a last device is stored.
        if (getConnectState() != ConnectionState.UnConnect) {
            return
        }
        if (!isAvailable(context)) {
            return
        }
        if (loadLastDevice() != null) {
            DeviceServiceClient.FACTORY.create(context).hideLoading()
        }
    }

    fun startScan(listener: BluetoothScanListener) {
        // notifyDeviceFound forwards to this listener until stop or the next startScan replaces
        // it.
        scanListener = listener
        DeviceServiceClient.FACTORY.create(context).refresh()
    }

    fun notifyDeviceFound(deviceNative: Device) {
        scanListener?.onDeviceFound(deviceNative)
    }

    override fun attachCallback(callback: CompletionCallback?) {
        super.attachCallback(callback)
        DeviceServiceClient.FACTORY.create(context).disconnect()
        // After disconnecting, the entry stored under getPrefKey is removed from the default
        // SharedPreferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(getPrefKey()).apply()
    }

    override fun onReady() {
        DeviceServiceClient.FACTORY.create(context).connect()
    }

    // The handlers below apply on this side what TransmissionServer reports through
    // DeviceServiceClient, with the same base steps the service side took.

    fun setDevice(device: DeviceModel?) {
        applyDevice(device)
    }

    fun setHealthData(healthData: HealthData) {
        onHealthData(healthData)
    }

    fun setEvent(eventModel: EventModel) {
        onEvent(eventModel)
    }

    fun setFlashState(state: FlashState) {
        // The base flashState is replaced before publishing, so later base reads see the reported
        // state.
        flashState = state
        publishFlashState(state)
    }

    fun setConnectionState(connectionState: ConnectionState) {
        applyConnectState(connectionState)
    }

    /**
     * The connection ended with this error code.
     */
    fun setProgress(connectErrorCode: Int) {
        onDisconnected2(connectErrorCode)
    }

    fun addDevice(device: DeviceModel) {
        onDeviceConnected(device)
    }

    /**
     * Called when the service starts connecting.
     */
    fun onFlashReady() {
        beginConnect()
    }

    /**
     * The service disconnected; runs the attached callback.
     */
    fun setScanning(disable: Boolean) {
        disconnect2(disable)
    }

    fun refresh() {
        // Runs the same unconnected check as onStop.
        onStop()
    }

}
