/*
 * Connects to one Bluetooth patch at a time through the VitalClient SDK and keeps
 * BaseDeviceManager and DeviceServiceController in step with it. connectListener drives the flow:
 * onConnected wraps and stores the device and registers stateCache. For a VV330, onDeviceReady
 * then turns on real-time sending, copies versions and reads patch status, which leads to a
 * flash-count read (sometimes after starting sampling) and finally onDeviceConnected. Any other
 * model is disconnected again through attachCallback. disconnect2 clears the cached battery and
 * alert state and, when disable is true, cancels the five-hour check alarm.
 */
package app.device.connect

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import app.account.NotificationHelper
import app.concurrency.AppExecutors
import app.core.AppCore
import app.config2.AppConstants
import app.data.parse.SampleDataParser
import app.device.manager.BaseDeviceManager
import app.device.manager.CompletionCallback
import app.device.manager.ConnectionState
import app.device.manager.DataReceiver
import app.device.manager.DeviceCommander
import app.model.ActiveFlag
import app.ui.util.Clock
import app.ui.util.NotificationHelper.NotificationUtils
import com.brirotro.cardiacscout.broadcast.CheckDataReceiver
import com.brirotro.cardiacscout.device.FlashState
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.sdk.Callback
import com.brirotro.sdk.VitalClient
import com.brirotro.sdk.ble.BluetoothConnectListener
import com.brirotro.sdk.ble.BluetoothScanListener
import com.brirotro.sdk.ble.ota.OTAListener
import com.brirotro.sdk.ble.ota.OTAManager
import com.brirotro.sdk.common.ble.connect.BleConnectOptions
import com.brirotro.sdk.common.ble.scan.ScanOptions
import com.brirotro.sdk.data.stream.afib.EventHandler
import com.brirotro.sdk.dataparser.vv330.ReceiveDataParser_VV330
import com.brirotro.sdk.model.BatteryInfo
import com.brirotro.sdk.model.Device
import com.brirotro.sdk.model.PatchStatusInfo
import com.brirotro.sdk.repository.device.UploaderStrategy
import java.io.File
import java.io.FileInputStream
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import org.greenrobot.eventbus.EventBus

/**
 * Use getInstance rather than the constructor, because every construction runs the init block and
 * initialises VitalClient again.
 */
class DeviceManager(context: Context) : BaseDeviceManager(context) {
    /**
     * Set true only when onDeviceReady sees a VV330 and cleared in onConnected, so it is false
     * between connect and ready.
     */
    private var ready = false
    /**
     * Last battery status seen by updateDevice, so the charging notifications fire only when the
     * status changes; disconnect2 nulls it so the first status after a reconnect notifies again.
     */
    private var lastChargeStatus: BatteryInfo.ChargeStatus? = null
    /**
     * Clock.now() of the last low-battery alert; null means no alert since the last disconnect.
     */
    private var lastLowBatteryAlert: Long? = null
    /**
     * Holds the device last passed to onResume.
     */
    private var connectedDevice2: Device? = null
    private val dfuProgressListener: DfuProgressRelay = DfuProgressRelay(context)
    /**
     * Registered with VitalClient for the device in onConnected; disconnect2 unregisters it and
     * resets it.
     */
    private var stateCache: DataReceiver = DataReceiver(context)
    private val scanListener: ScanListener = ScanListener(context)
    /**
     * Fallback posted 3000 ms after attachCallback requests a disconnect, so disconnect2(true)
     * still runs if the SDK never reports onDisconnected; onDisconnected removes it so the
     * teardown doesn't run twice.
     */
    private val delayedDisconnect = object : Runnable {
        override fun run() {
            disconnect2(true)
        }
    }
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * The same request code and intent are used to schedule and to cancel, so cancelDataCheck
     * builds a matching PendingIntent.
     */
    private var alarmRequestCode = 1000

    /**
     * Given both as the resume listener in init and to every connect call, so resumed and explicit
     * connections share these callbacks.
     */
    val connectListener: BluetoothConnectListener = object : BluetoothConnectListener {

        // Scan start and stop reported by the SDK go through the overridden start and stop, so the
        // controller hears about them as well.
        override fun onStartScan() {
            start()
        }

        override fun onStopScan() {
            stop()
        }

        // applyConnectState also pushes Connecting to the controller.
        override fun onStart(device: Device?) {
            val message = "connecte onStart: $device"
            applyConnectState(ConnectionState.Connecting)
        }

        // Records the resumed device and returns false to the SDK in every case.
        override fun onResume(device: Device?): Boolean {
            connectedDeviceSetter(device)
            return false
        }

        override fun onDeviceReady(device: Device) {
            // Other models are not kept: attachCallback asks the SDK to disconnect, and its
            // callback reports the companion delay value (1000) as the error code.
            if (device.model != com.brirotro.sdk.model.DeviceModel.VV330) {
                attachCallback(object : CompletionCallback {
                    override fun onComplete() {
                        onDisconnected2(delay)
                    }
                })
            } else {
                // Order matters: real-time sending is opened first, then readVersions copies
                // versions into currentDevice() and starts the status chain.
                ready = true
                syncDeviceData(device)
                readVersions(device)
            }
        }
        // The disconnect arrived, so the pending 3-second fallback is dropped before tearing down
        // with the SDK's disable flag.
        override fun onDisconnected(device: Device, disable: Boolean) {
            val message = "connect onDisConnected:$device $disable"
            mainHandler.removeCallbacks(delayedDisconnect)
            disconnect2(disable)
        }

        // The SDK error code goes to onDisconnected2, which also passes it to the controller's
        // setProgress.
        override fun onError(device: Device, code: Int, message: String?) {
            val logMessage = "connect onBeforeDFUError: $code  $message"
            onDisconnected2(code)
        }

        // Resets and publishes the flash state so an earlier upload's progress does not carry over
        // to this connection.
        override fun onConnected(device: Device) {
            val message = "connecte onConnectd: $device"
            setCurrentDevice(DeviceModel(device))
            applyDevice(currentDevice())
            flashState().reset()
            publishFlashState(flashState())
            VitalClient.getInstance().registDataReceiver(device, stateCache)
            ready = false
        }
    }

    /**
     * Configures the SDK with connectListener for resumed connections and an uploader strategy
     * that both saves and uploads; SDK logging follows AppConstants.logEnabled.
     */
    init {
        val pool = VitalClient.Builder()
        pool.setConnectResumeListener(connectListener)
        val uploadStrategy = UploaderStrategy()
        uploadStrategy.isSave = true            // 是否保存数据
        uploadStrategy.isUpload = true          // 是否上传数据
        pool.setUpoadStrategy(uploadStrategy)
        VitalClient.getInstance().init(context, pool)
        if (AppConstants.logEnabled) {
            VitalClient.getInstance().openLog()
        } else {
            VitalClient.getInstance().closeLog()
        }
        EventHandler.setLoggable(AppConstants.logEnabled)
        EventHandler.setStartCondition(10, 5)
    }

    /**
     * Arms a one-shot wake-up alarm that broadcasts to CheckDataReceiver; 18000000 ms is 5 × 60 ×
     * 60 × 1000. onDeviceConnected calls it on each connection, and each call re-arms the same
     * PendingIntent.
     */
    private fun scheduleDataCheck() {
        val intent = Intent(context, CheckDataReceiver::class.java)
        val sender = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (alarmManager != null) {
            // Check again in 5 hours
            val triggerAtTime = Clock.now() + 18000000L
            // API 23+ fires exactly even in idle mode, API 19–22 fires exactly, and older versions
            // use the plain inexact set.
            if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtTime, sender)
            } else if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, sender)
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, sender)
            }
        }
    }

    /**
     * Rebuilds the PendingIntent with the same request code and target, so the alarm set by
     * scheduleDataCheck is the one removed.
     */
    private fun cancelDataCheck() {
        val intent = Intent(context, CheckDataReceiver::class.java)
        val sender = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(sender)
    }

    /**
     * Updates the base scanning state first, then tells the controller.
     */
    override fun start() {
        super.start()
        DeviceServiceController.getInstance(context).onStartScan()
    }

    override fun stop() {
        super.stop()
        DeviceServiceController.getInstance(context).onStopScan()
    }

    /**
     * Called by onBroadcast before an OTA starts; pair it with unregisterDfuListener.
     */
    fun registerDfuListener() {
        DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener)
    }

    /**
     * Returns false and does nothing if already scanning. Otherwise isStarted becomes true right
     * away, while the SDK scan with default options runs later on the main executor.
     */
    fun startScanning(): Boolean {
        if (isStarted()) return false
        start()
        val options = ScanOptions.Builder().build()
        AppExecutors.getInstance().mainExecutor().execute(object: Runnable{
            override fun run() {
                VitalClient.getInstance().startScan(options, scanListener)
            }
        })
        return true
    }

    /**
     * Mirrors startScanning: returns false when not scanning, otherwise clears the state and posts
     * the shared StopScanTask.
     */
    fun stopScanning(): Boolean {
        if (!isStarted()) return false
        stop()
        AppExecutors.getInstance().mainExecutor().execute(StopScanTask.instance)
        return true
    }

    /**
     * Replays samples from a text file on external storage as if the connected patch had sent
     * them. Each sample gets the current device's id, its name as serial and the VV330 model, then
     * goes out as a DataFeedEvent on EventBus. It returns silently if the file is missing or no
     * device is current.
     */
    fun importSampleFile() {
        val file = File(Environment.getExternalStorageDirectory(), "BriroTro/afib/data.txt")
        if (!file.exists()) return
        if (currentDevice() == null) return
        val inputStream = FileInputStream(file)
        var list = SampleDataParser.parse(inputStream)!!
        for (sampleData in list) {
            sampleData.deviceID = currentDevice()!!.id
            sampleData.deviceModel = com.brirotro.sdk.model.DeviceModel.VV330
            sampleData.deviceSN = currentDevice()!!.name
            val dataFeedEvent = ReceiveDataParser_VV330.DataFeedEvent()
            dataFeedEvent.device = currentDevice()!!.deviceNative
            dataFeedEvent.sampleData = sampleData
            EventBus.getDefault().post(dataFeedEvent)
        }
        inputStream.close()
    }

    fun unregisterDfuListener() {
        DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener)
    }

    /**
     * Stateless, so a single shared instance is reused for every stop.
     */
    class StopScanTask : Runnable {
        override fun run() {
            VitalClient.getInstance().stopScan()
        }

        companion object {
            val instance = StopScanTask()
        }
    }

    /**
     * Does nothing once UnConnect. On success it writes battery info and lead-on into the current
     * device and applies it, then picks the next step before reporting the device as connected. A
     * read error is reported through onDisconnected2 with its code.
     */
    private fun readPatchStatus(device: Device?) {
        if (connectState() == ConnectionState.UnConnect) return
        device?.apply {
            DeviceCommander.getInstance(context).checkPatchStatus(this, object : Callback {
                override fun onComplete(data: MutableMap<String, Any>?) {
                    data?.apply {
                        (get("data")?.let { it as PatchStatusInfo })?.apply {
                            val copy = currentDevice()!!
                            copy.batteryInfo = this.batteryInfo
                            copy.leadOn = this.isLeadOn()
                            applyDevice(copy)
                            // Only a patch that is NOT_INCHARGING and not sampling goes through
                            // queryDeviceState; for example, INCHARGING_COMPLETE while not
                            // sampling goes straight to fetchFlashNumber.
                            if (this.batteryInfo.status != BatteryInfo.ChargeStatus.NOT_INCHARGING || this.isSampling() != false) {
                                fetchFlashNumber(device)
                            } else {
                                queryDeviceState(device)
                            }
                            // Reached on every successful status read that carries
                            // PatchStatusInfo, so this is where onDeviceConnected and the alarm
                            // scheduling come from.
                            DeviceManager.getInstance(context).onDeviceConnected(currentDevice()!!)
                        }
                    }
                }

                override fun onError(code: Int, message: String?) {
                    DeviceManager.getInstance(context).onDisconnected2(code)
                }

            })
        }
    }

    /**
     * Requires currentDevice() to be set, as onConnected does before the SDK reports ready.
     */
    private fun readVersions(device: Device?) {
        device?.apply {
            currentDevice()!!.fwVersion = this.fwVersion
            currentDevice()!!.hwVersion = this.hwVersion
            val message = "readPatchVersion: ${currentDevice()}"
            readPatchStatus(device)
        }
    }

    /**
     * Passes a null callback, so the result of opening real-time sending is not observed.
     */
    private fun syncDeviceData(device: Device?) {
        device?.apply {
            DeviceCommander.getInstance(context).openRtsSend(this, null)
        }
    }

    /**
     * Starts sampling on the patch. Success and error both continue to fetchFlashNumber, so the
     * chain never stops here.
     */
    private fun queryDeviceState(device: Device?) {
        if (connectState() == ConnectionState.UnConnect) return
        device?.apply {
            DeviceCommander.getInstance(context).startSampling(this, object : Callback {
                override fun onComplete(data: MutableMap<String, Any>?) {
                    fetchFlashNumber(device)
                }

                override fun onError(code: Int, message: String?) {
                    fetchFlashNumber(device)
                }

            })
        }
    }

    /**
     * Reads the "number" entry as a Long; zero, a missing value and errors leave the flash state
     * unchanged.
     */
    private fun fetchFlashNumber(device: Device?) {
        if (connectState() == ConnectionState.UnConnect) return
        device?.apply {
            DeviceCommander.getInstance(context).checkFlashDataStatus(this, object : Callback {
                override fun onError(code: Int, message: String?) {

                }

                override fun onComplete(data: MutableMap<String, Any>?) {
                    data?.apply {
                        (get("number")?.let { it as Long })?.apply {
                            if (this > 0) {
                                val message = "number:$this"
                                val flashState = flashState()
                                // Scales by 7/16 and truncates: 32 gives 14, 3 gives 1 (1.3125),
                                // and 1 or 2 give 0.
                                val number = (this.toDouble() * 7.0 / 16.0).toInt()
                                flashState.startUploading(number)
                                publishFlashState(flashState())
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Ignored unless UnConnect. On the main executor it marks the connect start, uses auto-connect
     * with 3 retries and a 10000 ms timeout, and builds the SDK Device from id and name when the
     * model has none.
     */
    override fun connectTo(device: DeviceModel) {
        val message = "connecte:$device"
        if (connectState() != ConnectionState.UnConnect) return
        AppExecutors.getInstance().mainExecutor().execute(object: Runnable{
            override fun run() {
                beginConnect()
                val connectOptions = BleConnectOptions.Builder().setAutoConnect(true).setConnectRetry(3).setConnectTimeout(10000).build()
                if (device.deviceNative == null) {
                    device.deviceNative = Device(device.id, device.name, 0)
                }
                VitalClient.getInstance().connect(device.deviceNative, connectOptions, connectListener)
            }
        })
    }

    /**
     * Passes the device to AppCore and the controller, arms the five-hour check, then runs the
     * base handling.
     */
    override fun onDeviceConnected(device: DeviceModel) {
        val message = "onConnected:$device"
        AppCore.getInstance(context).handleDevice(device)
        DeviceServiceController.getInstance(context).addDevice(device)
        scheduleDataCheck()
        super.onDeviceConnected(device)
    }

    /**
     * Starts a firmware update of the current device from the uri, or from the file path when uri
     * is null; currentDevice() and its deviceNative must be non-null.
     */
    override fun onBroadcast(uri: Uri?, path: String?) {
        registerDfuListener()
        val otaManager = OTAManager()
        val bleConnect = otaManager.setDevice(currentDevice()!!.deviceNative!!).registCallback(object : OTAListener {
            override fun onError(device: Device?, code: Int, message: String?) {
                val logMessage = "ota onError: $code $message"
                // Error code 4025 leaves the controller's DFU state alone; every other code marks
                // DFU as finished.
                if (code != 4025) {
                    DeviceServiceController.getInstance(context).onDfuFinished()
                }
            }
        }).setNofication(true)
        if (uri != null) {
            bleConnect.setUri(uri)
        } else {
            bleConnect.setFile(File(path))
        }
        bleConnect.startOTA()
    }

    /**
     * Raises battery notifications before handing the device to the base class. Charging and
     * charge-complete notify only when the status changed since the last update.
     */
    override fun updateDevice(device: DeviceModel?) {
        device?.apply {
            this.batteryInfo?.apply {
                val status = this.status
                if (this.status == BatteryInfo.ChargeStatus.INCHARGING_NOT_COMPLETE) {
                    if (lastChargeStatus != status) {
                        NotificationHelper.getInstance(context).showChargingNotification(this)
                    }
                } else if (this.status == BatteryInfo.ChargeStatus.INCHARGING_COMPLETE) {
                    if (lastChargeStatus != status) {
                        NotificationHelper.getInstance(context).showChargeCompleteNotification(this)
                    }
                } else if (this.status == BatteryInfo.ChargeStatus.NOT_INCHARGING) {
                    val sp = PreferenceManager.getDefaultSharedPreferences(context)
                    val enabled = sp.getBoolean("notificationLowBattery", true)
                    // A level of exactly 30 still counts as low; only a level above 30 (or the
                    // preference turned off) cancels notification 1003 and posts
                    // ActiveFlag(false).
                    if (!enabled || this.percent > 30) {
                        NotificationUtils.cancelNotification(context, 1003)
                        EventBus.getDefault().post(ActiveFlag(false))
                    } else {
                        val currentTime = Clock.now()
                        val lastAlert = lastLowBatteryAlert
                        // Alert at most once every 10 minutes
                        if (lastAlert == null || currentTime - lastAlert > 600000L) {
                            lastLowBatteryAlert = currentTime
                            NotificationHelper.getInstance(context).showLowBatteryNotification(this)
                            EventBus.getDefault().post(ActiveFlag(true))
                        }
                    }
                }
                // Stored for every status, including ones not handled above, so the change check
                // compares consecutive updates.
                lastChargeStatus = status
            }
        }
        super.updateDevice(device)
    }

    /**
     * Skipped while scanning. When not connecting or connected and a last device is stored, asks
     * the SDK to reconnect it; otherwise nothing happens.
     */
    override fun onStop() {
        if (isStarted()) return
        if (connectState() != ConnectionState.Connecting && connectState() != ConnectionState.Connected) {
            if (!hasLastDevice(context)) return
            VitalClient.getInstance().connectLastDevice()
        } else {
            val message = "connectLastDevice ${connectState()}"
        }
    }

    private fun connectedDeviceSetter(device: Device?) {
        connectedDevice2 = device
    }

    /**
     * Every state change goes to the controller as well as the base class.
     */
    override fun applyConnectState(connectState: ConnectionState) {
        super.applyConnectState(connectState)
        DeviceServiceController.getInstance(context).setConnectionState(connectState)
    }

    /**
     * Stops scanning and requests a disconnect with no completion callback.
     */
    override fun onReady() {
        stopScanning()
        attachCallback(null)
    }

    /**
     * Besides storing the callback in the base class, when a device is current it arms the
     * 3-second fallback, asks the SDK to disconnect and removes the stored last-device key.
     */
    override fun attachCallback(callback: CompletionCallback?) {
        super.attachCallback(callback)
        if (currentDevice() != null) {
            AppExecutors.getInstance().mainExecutor().execute(object: Runnable{
                override fun run() {
                    val message = "disconnect:${currentDevice()}"
                    mainHandler.postDelayed(delayedDisconnect, 3000)
                    VitalClient.getInstance().disconnect(currentDevice()!!.deviceNative)
                    PreferenceManager.getDefaultSharedPreferences(context).edit().remove(lastDeviceKey()).apply()
                }
            })
        }
    }

    /**
     * The error code also goes to the controller's setProgress.
     */
    override fun onDisconnected2(connectErrorCode: Int) {
        super.onDisconnected2(connectErrorCode)
        DeviceServiceController.getInstance(context).setProgress(connectErrorCode)
    }

    /**
     * Unregisters the receiver, resets the cached stream state and clears battery memory so the
     * next connection alerts afresh. The five-hour check is cancelled only when disable is true.
     */
    override fun disconnect2(disable: Boolean) {
        val message = "onDisConnected:${currentDevice()} $disable"
        currentDevice()?.apply {
            VitalClient.getInstance().unregistDataReceiver(deviceNative)
        }
        stateCache.reset()
        lastLowBatteryAlert = null
        lastChargeStatus = null
        DeviceServiceController.getInstance(context).setEnabled(disable)
        NotificationHelper.getInstance(context).cancelAllNotifications(disable)
        super.disconnect2(disable)
        if (disable) {
            cancelDataCheck()
        }
    }

    /**
     * No-op when no device is current.
     */
    fun setBatteryInfo(batteryInfo: BatteryInfo) {
        val copy = currentDevice()
        if (copy != null) {
            copy.batteryInfo = batteryInfo
            applyDevice(copy)
        }
    }

    /**
     * recordTime of the latest HealthData passed to onHealthData.
     */
    var lastRecordTime: Long? = null

    /**
     * An unchanged value returns early without applying the device. The lead-off notification
     * fires only on a true→false change.
     */
    fun setLeadOn(isLeadOn: Boolean) {
        val copy = currentDevice()
        copy?.apply {
            if (copy.leadOn == isLeadOn) return
            if (copy.leadOn && !isLeadOn) {
                NotificationHelper.getInstance(context).showLeadOffNotification()
            }
            copy.leadOn = isLeadOn
            applyDevice(copy)
        }
    }

    /**
     * After the base handling, records the time and forwards the data to the controller.
     */
    override fun onHealthData(healthData: HealthData) {
        super.onHealthData(healthData)
        lastRecordTime = healthData.recordTime
        DeviceServiceController.getInstance(context).setHealthData(healthData)
    }

    /**
     * Sends the flash state only to the controller, without calling the base implementation.
     */
    override fun publishFlashState(flashState: FlashState) {
        DeviceServiceController.getInstance(context).setFlashState(flashState)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DeviceManager? = null
        @Synchronized
        fun getInstance(context: Context): DeviceManager {
            if (instance == null) {
                synchronized(DeviceManager::class.java) {
                    if (instance == null) {
                        instance = DeviceManager(context.applicationContext)
                    }
                }
            }
            return instance!!
        }

        /**
         * Returns delay (1000), the same value onDeviceReady reports for non-VV330 devices.
         */
        fun getUnsupportedAppCode(): Int {
            return delay
        }

        private var delay = 1000
    }

    /**
     * Every device found during a scan is handed to the controller.
     */
    class ScanListener(private val context: Context) : BluetoothScanListener {
        override fun onDeviceFound(device: Device) {
            DeviceServiceController.getInstance(context).setSdkDevice(device)
        }
    }
}
