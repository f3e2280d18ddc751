/*
 * Presenter for the main screen that ties the device transmission service to the screen's
 * lifecycle and raises device-related prompts. onCreate registers a broadcast receiver. onResume
 * binds and starts the service, then refreshes Bluetooth after a short delay. onDestroy unbinds,
 * stops the service when nothing is connected, unregisters the receiver and closes dialogs. Device
 * updates from the base presenter feed a firmware check and a hardware support check, and each
 * prompt is an AlertDialog kept in a field so only one of each kind is open at a time. The cached
 * firmwareVersion and the checkSupport flag are shared state that onConnectStateChanged resets.
 */
package com.brirotro.cardiacscout.presenter

import android.support.v7.app.AlertDialog
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.content.ContextCompat
import app.concurrency.AppExecutors
import app.base.ui.BaseFragment
import app.ui.util.AppUtils
import app.ui.util.NotificationHelper
import app.device.manager.BaseDeviceManager
import app.device.manager.ConnectionState
import app.device.connect.DeviceManager
import app.device.service.BluetoothDeviceManager
import app.device.service.DeviceServiceClient
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.MainActivity
import com.brirotro.cardiacscout.app.pair.PairPrepareActivity
import com.brirotro.cardiacscout.app.settings.FirmwareActivity
import com.brirotro.cardiacscout.broadcast.ClientBroadcastReceiver
import com.brirotro.cardiacscout.contract.MainContract
import com.brirotro.cardiacscout.model.DeviceModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainPresenter : DevicePresenter<MainContract.MainBaseView>, MainContract.Presenter {

    /**
     * The Boolean overload writes the "NeedPair" extra only when a value is given, and
     * restoreArguments reads that same key back.
     */
    companion object {
        const val newRegisterKey = "newRegister"
        fun newIntent(context: Context): Intent = Intent(context, MainActivity::class.java)
        fun newIntent(context: Context, needPair: Boolean?): Intent {
            val intent = Intent(context, MainActivity::class.java)
            if (needPair != null) {
                intent.putExtra("NeedPair", needPair)
            }
            return intent
        }
        fun createIntent(context: Context): Intent = newIntent(context)
        fun createIntent(context: Context, needPair: Boolean?): Intent = newIntent(context, needPair)
    }

    constructor(activity: BaseActivity) : super(activity)
    constructor(fragment: BaseFragment) : super(fragment)

    /**
     * Each dialog is kept so a later show call can see it is already open and the matching dismiss
     * call can close it.
     */
    var otaDialog: AlertDialog? = null
    var notifyDialog: AlertDialog? = null
    var batteryDialog: AlertDialog? = null
    var unsupportedDialog: AlertDialog? = null
    private var firmwareVersion: String? = null
    private var needPair: Boolean? = null

    /**
     * Gates the unsupported-device prompt. It is cleared once that dialog is shown and set again
     * only when a connection is reported, so the prompt appears at most once per connection.
     */
    private var checkSupport = true


    /**
     * Only reached through checkBatteryOptimization, which returns below API 23 first.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showBatteryDialog() {
        if (!view.isActive()) {
            return
        }
        if (batteryDialog?.isShowing == true) {
            return
        }
        batteryDialog = AlertDialog.Builder(context)
            .setMessage(R.string.dialog_battery_message)
            .setPositiveButton(R.string.dialog_notification_go, { dialogInterface, i ->
                //没有REQUEST_IGNORE_BATTERY_OPTIMIZATIONS权限时打开电池优化设置列表,否则直接请求忽略本应用的电池优化
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    ) == PackageManager.PERMISSION_DENIED
                ) {
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    view.startActivity(intent)
                } else {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The package URI names this app as the one the ignore request is for.
                    intent.data = Uri.parse("package:" + context.packageName)
                    view.startActivity(intent)
                }
            })
            .setNegativeButton(R.string.sign_out_cancel, null)
            .show()
    }

    /**
     * PowerManager.isIgnoringBatteryOptimizations exists only from API 23, hence the early return
     * on older versions.
     */
    private fun checkBatteryOptimization() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            showBatteryDialog()
        }
    }

    private fun checkNotificationEnabled() {
        if (!NotificationHelper.areNotificationsEnabled(context)) {
            showNotifyDialog()
        }
    }

    /**
     * Like the other dismiss methods, this does nothing while the view is inactive, and a null or
     * already closed dialog is left alone.
     */
    private fun dismissUnsupportedDialog() {
        if (!view.isActive()) {
            return
        }
        unsupportedDialog?.apply {
            if (isShowing) dismiss()
        }
    }

    private fun dismissNotifyDialog() {
        if (!view.isActive()) {
            return
        }
        notifyDialog?.apply {
            if (isShowing) dismiss()
        }
    }

    private fun dismissOtaDialog() {
        if (!view.isActive()) {
            return
        }
        otaDialog?.apply {
            if (isShowing) dismiss()
        }
    }

    private fun dismissBatteryDialog() {
        if (!view.isActive()) {
            return
        }
        batteryDialog?.apply {
            if (isShowing) dismiss()
        }
    }

    private fun showUnsupportedDialog() {
        // Showing the dialog clears this flag, so repeated device updates do not reopen it after
        // the user closes it.
        if (!checkSupport) {
            return
        }
        if (!view.isActive()) {
            return
        }

        if (unsupportedDialog?.isShowing == true) {
            return
        }
        unsupportedDialog = AlertDialog.Builder(context)
            .setMessage(R.string.dialog_not_continue_support_deivce)
            .setPositiveButton(R.string.ok, null).show()
        checkSupport = false
    }

    private fun showNotifyDialog() {
        if (!view.isActive()) {
            return
        }
        if (notifyDialog?.isShowing == true) {
            return
        }
        notifyDialog = AlertDialog.Builder(context)
            .setMessage(R.string.dialog_notification_message)
            .setPositiveButton(R.string.dialog_notification_go) { _, _ ->
                NotificationHelper.openAppNotificationSettings(activity, 1000)
            }
            .setNegativeButton(R.string.sign_out_cancel, null)
            .show()
    }

    private fun showOtaDialog() {
        if (!view.isActive()) {
            return
        }
        if (otaDialog?.isShowing == true) {
            return
        }
        otaDialog = AlertDialog.Builder(context)
            .setMessage(R.string.dialog_ota)
            .setPositiveButton(R.string.dialog_go_ota) { _, _ ->
                view.startActivity(Intent(context, (FirmwareActivity::class.java)))
            }
            .setNegativeButton(R.string.dialog_ota_cancel, null)
            .show()
    }

    /**
     * 当前固件版本为空或需要升级到指定版本时提示OTA升级,否则关闭提示
     */
    private fun checkFirmwareUpgrade(currentVersion: String?, newVersion: String) {
        // A null or empty version counts as needing the upgrade, so a device that has not reported
        // a version still gets the prompt; otherwise the decision is left to
        // AppUtils.isNewerVersion.
        if (currentVersion == null || currentVersion.isEmpty() || AppUtils.isNewerVersion(currentVersion, newVersion)) {
            showOtaDialog()
        } else {
            dismissOtaDialog()
        }
    }

    /**
     * 检查当前固件版本是否为最近指定的版本
     * 本app所支持的固件所对应的版本
     */
    private fun checkFirmware(firmwareVersion: String?) {
        val newVersion = "1.4.0.0006"
        checkFirmwareUpgrade(firmwareVersion, newVersion)
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; it receives unlock and charger plug or
     * unplug broadcasts.
     */
    private val clientReceiver = ClientBroadcastReceiver()

    private fun registerClientReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_USER_PRESENT)
        filter.addAction(Intent.ACTION_POWER_CONNECTED)
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        context.registerReceiver(clientReceiver, filter)
    }

    private fun unregisterClientReceiver() {
        context.unregisterReceiver(clientReceiver)
    }

    override fun showPairPreparation() {
        // needPair is compared with true because it stays null until restoreArguments runs.
        if (needPair == true) {
            view.startActivity(Intent(context, PairPrepareActivity::class.java))
        }
    }


    override fun onCreate() {
        super.onCreate()
        registerClientReceiver()
    }

    override fun onDestroy() {
        // The service is always unbound here but stopped only when no device is connected, so a
        // live connection keeps the transmission service running after this screen is destroyed.
        DeviceServiceClient.getInstance(context).unbindTransmissionService()
        if (BaseDeviceManager.getConnectionState() == ConnectionState.UnConnect) {
            //如果是未连接状态,也断开agent
            DeviceServiceClient.getInstance(context).stopTransmissionService()
        }
        unregisterClientReceiver()
        dismissOtaDialog()
        dismissNotifyDialog()
        dismissBatteryDialog()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        DeviceServiceClient.getInstance(context).bindToService()
        //每次进来,都需要重新开启agent服务
        DeviceServiceClient.getInstance(context).startTransmissionService()
        // The refresh waits 100 ms off the main thread, then runs on the UI executor, after the
        // service has been bound and started.
        GlobalScope.launch {
            delay(100)
            AppExecutors.getInstance().uiExecutor().execute {
                BluetoothDeviceManager.getInstance(context).refresh()
            }
        }
    }

    override fun initData() {
        super.initData()
        // The notification and battery checks can each raise a dialog, and the pairing screen may
        // then be started on top of them.
        checkNotificationEnabled()
        checkBatteryOptimization()
        showPairPreparation()
    }

    override fun restoreArguments(bundle: Bundle) {
        super.restoreArguments(bundle)
        // Bundle.getBoolean returns false for a missing key, so needPair becomes false rather than
        // null when the intent carried no extra.
        this.needPair = bundle.getBoolean("NeedPair")
    }

    override fun onMessageReceived(msgCode: Int) {
        // Only the unsupported-app code is acted on; every other code is ignored.
        if (msgCode == DeviceManager.getUnsupportedAppCode()) {
            showUnsupportedAppDialog()
        }
    }

    override fun onDeviceUpdated(model: DeviceModel?) {
        super.onDeviceUpdated(model)
        // A null model closes the OTA prompt and skips both checks.
        if (model == null) {
            dismissOtaDialog()
            return
        }
        // The firmware check runs only when the reported version changes, so repeated updates with
        // the same version do not reopen the OTA dialog.
        if (firmwareVersion != model.fwVersion) {
            firmwareVersion = model.fwVersion
            checkFirmware(firmwareVersion)
        }
        if (model != null) {
            // Once the unsupported prompt has been shown for this connection, the hardware checks
            // are skipped.
            if (!checkSupport) {
                return
            }
            val deviceName = model.name
            // 设备名字都不存在，这个也是不需要后续的逻辑
            if (deviceName.isNullOrEmpty()) {
                return
            }
            val hwVersion = model.hwVersion
            if (hwVersion.isNullOrEmpty()) {
                return
            }
            // For example, hwVersion "4" parses to 4 and shows the dialog, while "6" or "v4" falls
            // through to the name check.
            val hwVersionValue = hwVersion.toIntOrNull()
            // Hardware versions 4 and 5 are unsupported outright. Other versions, and a version
            // that is not a number, fall back to the digit read from the device name.
            if (hwVersionValue != null && 4 <= hwVersionValue && hwVersionValue <= 5) {
                showUnsupportedDialog()
            } else {
                // 取设备名中第二段的第二个字符
                val array = deviceName.split("/")
                if (array.size < 2) {
                    return
                }
                val middleSign = array[1]
                if (middleSign.length < 2) {
                    return
                }
                val middleBit = middleSign.substring(1, 2)
                // A character that is not a digit ends the check.
                val modelValue = middleBit.toIntOrNull() ?: return
                if (4 <= modelValue && modelValue <= 5) {
                    showUnsupportedDialog()
                }
            }
        }
    }

    override fun onConnectStateChanged(isConnected: Boolean) {
        super.onConnectStateChanged(isConnected)
        // Clearing the cached version makes the next device update with a non-null firmware
        // version run the firmware check again, even if that version is unchanged.
        this.firmwareVersion = null
        if (isConnected) {
            // Only a new connection re-arms the support check; a disconnect leaves the flag as it
            // was.
            this.checkSupport = true
        }
        // Both prompts are closed on any connection change so they do not stay open across a
        // connect or disconnect.
        dismissOtaDialog()
        dismissUnsupportedDialog()
    }
}
