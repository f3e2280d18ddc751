/*
 * Drives a firmware update for the connected device: it compares the device's version with a fixed
 * target, checks the battery and storage permissions, then obtains a firmware zip from the user's
 * file picker, a bundled asset or a server download, and passes it to
 * BluetoothDeviceManager.onBroadcast. A typical run is initData, then startUpdate, then
 * verifyFirmwareSupport, then openFilePicker or requestLocationSettings, then installFirmware. DFU
 * progress and results come back through DfuListener, which is registered in onCreate and
 * unregistered in onDestroy. The shared isUpdating flag stops disconnects and device refreshes
 * from resetting the screen while flashing. Two DeviceCommander observers each remove themselves
 * after their first result.
 */
package com.brirotro.cardiacscout.presenter

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.LoaderManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.webkit.MimeTypeMap
import app.pager.ValueListener
import app.concurrency.AppExecutors
import app.base.error.ApiError
import app.common.base.network.download.DownloadCallback
import app.base.ui.BaseFragment
import app.ui.util.AppUtils
import app.ui.util.PermissionHelper
import app.ui.util.StoragePaths
import app.api.ApiConfig
import app.config2.AppConstants
import app.database.SyncDataSource
import app.device.manager.ApiResult
import app.device.manager.BaseDeviceManager
import app.device.manager.ConnectionState
import app.device.manager.DeviceCommander
import app.device.manager.FirmwareVersion
import app.device.listener.DfuStateListener
import app.device.listener.ListenerHolder
import app.device.service.BluetoothDeviceManager
import app.device.service.DeviceServiceClient
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.FirmwareContract
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.sdk.model.BatteryInfo
import java.io.File
import no.nordicsemi.android.dfu.DfuServiceInitiator

class FirmwarePresenter : DevicePresenter<FirmwareContract.FirmwareView>, FirmwareContract.Presenter {

    /**
     * URI of a picked content file, replaced by the intent's EXTRA_STREAM when present; cleared on
     * each new pick and on loader failure.
     */
    private var firmwareUri: Uri? = null
    private var firmwarePath: String? = null
    private var isZipFile = false
    private var device: DeviceModel? = null
    private var isUpdating = false
    /**
     * File currently being flashed; DfuListener deletes it on error 4098, and handleIntentData
     * clears it after installing a user-picked file so that file is never deleted.
     */
    private var firmwareFile: File? = null

    /**
     * Version the device should reach, set by setTargetVersionAndCheck; requestLocationSettings
     * and fetchFirmwareFromServer dereference it with !!, so initData must run before an update
     * starts.
     */
    @Volatile
    private var targetVersion: String? = null
    /**
     * Kept so a second error does not stack another dialog and so onDestroy can dismiss whichever
     * is still open.
     */
    private var otaErrorDialog: AlertDialog? = null
    private var otaError2Dialog: AlertDialog? = null

    /**
     * One instance, so ListenerHolder.unregister removes the same object that onCreate registered.
     */
    private val dfuListener = DfuListener(this)

    constructor(activity: BaseActivity) : super(activity)

    constructor(fragment: BaseFragment) : super(fragment)

    /**
     * Battery gate: any charging status passes, otherwise canOTA decides; with no connected device
     * or no battery info the elvis yields true. Returns false after a low-battery toast, which
     * makes startUpdate stop.
     */
    private fun requestBluetoothEnable(): Boolean {
        val status = BaseDeviceManager.connectedDevice?.batteryInfo?.status
        val canOTA = if (status == BatteryInfo.ChargeStatus.INCHARGING_COMPLETE || status == BatteryInfo.ChargeStatus.INCHARGING_NOT_COMPLETE) {
            true
        } else {
            BaseDeviceManager.connectedDevice?.batteryInfo?.canOTA() ?: true
        }
        if (!canOTA) {
            view.showToast(R.string.ota_battery_low)
            return false
        }
        return true
    }

    /**
     * Firmware older than V1_2_1_0013 needs the device's answer first: the observer is registered
     * before onDeviceLost sends the request, so a quick reply is not missed, and
     * ConnectionObserver later decides whether callback runs. A null, empty or newer version runs
     * callback at once.
     */
    private fun verifyFirmwareSupport(callback: UpdateCallback) {
        val version = BaseDeviceManager.connectedDevice?.fwVersion

        if (version?.isNotEmpty() == true && FirmwareVersion.fromVersionName(version) < FirmwareVersion.V1_2_1_0013) {
            // Older firmware needs an extra check on the device before the update can start
            view.showLoading()
            val commander = DeviceCommander.getInstance()
            commander.registerObserver(ConnectionObserver(this, callback))
            DeviceServiceClient.FACTORY.create(context2).onDeviceLost()
        } else {
            callback.onReady()
        }
    }

    /**
     * Copies the bundled asset named after FIRMWARE_VERSION into the downloads file named after
     * targetVersion, e.g. VV330_FW_V1.4.0.0006.zip. If the file exists after the copy it is
     * flashed directly; otherwise it is fetched from the server.
     */
    private fun requestLocationSettings() {
        val downloadsDir = StoragePaths.INSTANCE.getDownloadsDir(context2)
        val file = File(downloadsDir, String.format(FIRMWARE_FILE_FORMAT, targetVersion))
        val asset = String.format(FIRMWARE_FILE_FORMAT, FIRMWARE_VERSION)
        StoragePaths.INSTANCE.copyAsset(context2, asset, file)
        if (file.exists()) {
            installFirmware(null, file)
        } else {
            fetchFirmwareFromServer(targetVersion!!)
        }
    }

    private fun dismissOtaErrorDialog() {
        if (otaErrorDialog != null && otaErrorDialog!!.isShowing) {
            otaErrorDialog!!.dismiss()
        }
    }

    private fun dismissOtaError2Dialog() {
        if (otaError2Dialog != null && otaError2Dialog!!.isShowing) {
            otaError2Dialog!!.dismiss()
        }
    }

    private fun setTargetVersionAndCheck() {
        targetVersion = FIRMWARE_VERSION
        checkFirmwareVersion()
    }

    /**
     * Clearing isUpdating lets applyConnectState and onDeviceUpdated update the screen again.
     */
    private fun markUpdateStopped() {
        // Not update anymore
        isUpdating = false
        view.setUpdating(false)
    }

    /**
     * Called by DfuListener.onError.
     */
    private fun handleOtaError2() {
        markUpdateStopped()
        showOtaError2Dialog()
        view.showErrorMessage(context2.getString(R.string.ota_error2))
    }

    /**
     * Called by DfuListener.onDfuFinished.
     */
    private fun handleOtaError() {
        markUpdateStopped()
        showOtaErrorDialog()
        view.showErrorMessage(context2.getString(R.string.ota_error))
        resetUpdateState()
    }

    private fun resetUpdateState() {
    }

    private fun showDownloadFailDialog() {
        val builder = AlertDialog.Builder(context2)
        builder.setMessage(R.string.ota_download_fail)
        builder.setPositiveButton(R.string.ok, null)
        builder.show()
    }

    /**
     * Skipped once the lifecycle owner is destroyed, and while an earlier error dialog is still
     * showing, so repeated errors leave exactly one dialog.
     */
    private fun showOtaErrorDialog() {
        if (lifecycleOwner.lifecycle.currentState === Lifecycle.State.DESTROYED) {
            return
        }
        if (otaErrorDialog != null && otaErrorDialog!!.isShowing) {
            return
        }
        val builder_ = AlertDialog.Builder(context2)
        builder_.setMessage(R.string.ota_error)
        builder_.setPositiveButton(R.string.ok, null)
        otaErrorDialog = builder_.show()
    }

    private fun showOtaError2Dialog() {
        if (lifecycleOwner.lifecycle.currentState === Lifecycle.State.DESTROYED) {
            return
        }
        if (otaError2Dialog != null && otaError2Dialog!!.isShowing) {
            return
        }
        val builder = AlertDialog.Builder(context2)
        builder.setMessage(R.string.ota_error2)
        builder.setPositiveButton(R.string.ok, null)
        otaError2Dialog = builder.show()
    }

    /**
     * Does nothing without a connected device or when either version is null or empty. When
     * AppUtils.isNewerVersion(current, target) holds, the offer is shown if the device is charging
     * (any status but NOT_INCHARGING) or canOTA passes, otherwise a battery warning appears. Null
     * battery info shows neither.
     */
    private fun checkFirmwareVersion() {
        val connected = BaseDeviceManager.connectedDevice ?: return
        val version = connected.fwVersion
        val target = this.targetVersion
        if (version.isNullOrEmpty() || target.isNullOrEmpty()) {
            return
        }
        if (AppUtils.isNewerVersion(version, target)) {
            val batteryInfo = BaseDeviceManager.connectedDevice!!.batteryInfo
            if (batteryInfo != null) {
                if (batteryInfo.status != BatteryInfo.ChargeStatus.NOT_INCHARGING || batteryInfo.canOTA()) {
                    view.showNewAvailable()
                } else {
                    view.showBatteryLow()
                }
            }
        } else {
            view.showUpToDate()
        }
    }

    /**
     * Shows the storage-permission dialog; its OK button opens this app's system details screen,
     * and any exception from startActivity is only printed. Nothing happens if the view is
     * inactive.
     */
    fun dismissUnsupportedAppDialog() {
        if (!view.isActive()) {
            return
        }
        val builder = AlertDialog.Builder(context2)
        builder.setTitle(R.string.error_sd_permission_title)
        builder.setMessage(R.string.error_sd_permission_message)
        builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialogInterface: DialogInterface?, n: Int ->
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val uri = Uri.fromParts("package", context2.packageName, null)
            intent.data = uri
            try {
                context2.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        builder.show()
    }

    /**
     * On API 26+ the DFU notification channel must exist before the DFU service posts
     * notifications; the listener is registered before the base class runs its own setup.
     */
    override fun onCreate() {
        if (Build.VERSION.SDK_INT >= 26) {
            DfuServiceInitiator.createDfuNotificationChannel(context2)
        }
        ListenerHolder.register(context2, dfuListener)
        super.onCreate()
    }

    /**
     * Open dialogs are dismissed and the DFU listener removed so neither outlives the screen.
     */
    override fun onDestroy() {
        dismissOtaErrorDialog()
        dismissOtaError2Dialog()
        ListenerHolder.unregister(context2, dfuListener)
        super.onDestroy()
    }

    /**
     * The picked zip returns through onActivityResult under REQUEST_CODE; when no app can handle
     * the intent a toast is shown instead.
     */
    override fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "application/zip"
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        if (intent.resolveActivity(context2.packageManager) != null) {
            view.startActivityForResult(intent, REQUEST_CODE)
        } else {
            view.showToast(R.string.ota_error2)
        }
    }

    /**
     * The saved name follows the same pattern as FIRMWARE_FILE_FORMAT. Each callback posts to the
     * main executor before touching the view. On failure the update flag is cleared, the version
     * status is rechecked to restore the screen, and a failure dialog is shown.
     */
    private fun downloadFirmware(version: String, url: String) {
        val downloadsDir = StoragePaths.INSTANCE.getDownloadsDir(context2)
        val fileName = "VV330_FW_V$version.zip"
        view.showDownloading()
        ApiConfig.createUrlBuilder(url)
                .get()
                .connectTimeout(30000)
                .readTimeout(30000)
                .writeTimeout(30000)
                .enqueue(object : DownloadCallback(context2, File(downloadsDir), fileName) {

                    override fun onProgress(downloaded: Long, total: Long, percent: Int) {
                        AppExecutors.getInstance().mainExecutor().execute {
                            view.updateProgress(percent)
                        }
                    }

                    override fun onSuccess(result: File) {
                        AppExecutors.getInstance().mainExecutor().execute {
                            installFirmware(null, result)
                        }
                    }

                    override fun onError(error: ApiError) {
                        AppExecutors.getInstance().mainExecutor().execute {
                            markUpdateStopped()
                            view.showError(error)
                            checkFirmwareVersion()
                            showDownloadFailDialog()
                        }
                    }
                })
    }

    override fun isNotUpdating(): Boolean {
        return !isUpdating
    }

    /**
     * Checks run in order: battery, write permission, read permission, then the device check. A
     * missing permission either triggers a request, when a rationale is due, or shows the settings
     * dialog; in both cases the method returns, and the update must be started again after the
     * grant.
     */
    override fun startUpdate(pickFile: Boolean) {
        if (!requestBluetoothEnable()) return

        if (ContextCompat.checkSelfPermission(context2, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionHelper.INSTANCE.requestPermissionsIfNeeded(activity, AppConstants.storagePermissions, REQUEST_CODE)
            } else {
                dismissUnsupportedAppDialog()
            }
            return
        }

        if (ContextCompat.checkSelfPermission(context2, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionHelper.INSTANCE.requestPermissionsIfNeeded(activity, AppConstants.storagePermissions, REQUEST_CODE)
            } else {
                dismissUnsupportedAppDialog()
            }
            return
        }

        // pickFile chooses between the user's own file and the bundled or downloaded firmware.
        verifyFirmwareSupport(object : UpdateCallback {
            override fun onReady() {
                if (pickFile) {
                    openFilePicker()
                } else {
                    requestLocationSettings()
                }
            }
        })
    }

    /**
     * Resets the updating state before the first version check, so the screen starts idle.
     */
    override fun initData() {
        super.initData()
        view.setUpdating(false)
        setTargetVersionAndCheck()
    }

    /**
     * One-shot observer, registered before onFlashReady is sent: it unregisters on its first
     * result whatever the code, so only code 1004 continues. An error then shows the OTA error
     * dialog, otherwise b.onReady runs on the main thread.
     */
    private fun startOtaWhenReady(b: UpdateCallback) {
        val commander = DeviceCommander.getInstance()
        commander.registerObserver(object : Observer<ApiResult> {
            override fun onChanged(d: ApiResult?) {
                commander.unregisterObserver(this)
                val result = d ?: return
                if (result.code == 1004) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        if (result.hasError()) {
                            showOtaErrorDialog()
                        } else {
                            b.onReady()
                        }
                    }
                }
            }
        })
        DeviceServiceClient.FACTORY.create(context2).onFlashReady()
    }

    /**
     * The data source returns the download URL for the version; value!! throws if that URL is
     * null. Errors restore the screen like a failed download but show no dialog.
     */
    private fun fetchFirmwareFromServer(version: String) {
        view.showPreparing()
        val dataSource = SyncDataSource.factory.create(context2)
        dataSource.getDeviceInfo(lifecycleOwner, version, object : ValueListener<String> {

            override fun onValue(value: String?) {
                AppExecutors.getInstance().mainExecutor().execute {
                    downloadFirmware(targetVersion!!, value!!)
                }
            }

            override fun onError(error: ApiError) {
                AppExecutors.getInstance().mainExecutor().execute {
                    markUpdateStopped()
                    view.showError(error)
                    checkFirmwareVersion()
                }
            }
        })
    }

    private fun installFirmware(uri: Uri?, file: File?) {
        // isUpdating is set before the broadcast so that disconnects and device updates while the
        // device is flashing do not reset the UI (see applyConnectState and onDeviceUpdated).
        isUpdating = true
        view.setUpdating(true)
        firmwareFile = file
        // Snapshot of the connected device; throws if no device is connected or its native handle
        // is null.
        this.device = DeviceModel(BaseDeviceManager.connectedDevice!!.deviceNative!!)

        view.showPreparing()
        // Either argument may be null: the file path is null when only a URI is known.
        BluetoothDeviceManager.getInstance(context2).onBroadcast(uri, file?.absolutePath)
    }

    /**
     * Disconnects are reported only when no update is running; a reconnect rechecks the version.
     */
    override fun applyConnectState(connectState: ConnectionState) {
        super.applyConnectState(connectState)
        if (connectState != ConnectionState.Connected) {
            if (!isUpdating) {
                view.showDisconnected()
            }
        } else {
            checkFirmwareVersion()
        }
    }

    /**
     * Ignored while flashing; a null model or version shows "N/A".
     */
    override fun onDeviceUpdated(model: DeviceModel?) {
        if (isUpdating) {
            return
        }

        view.setVersion(context2.getString(R.string.firmware_version, model?.fwVersion
                ?: "N/A"))

        checkFirmwareVersion()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (intent != null && resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            handleIntentData(intent)
        }
    }

    /**
     * Resets the pick state, then handles the URI by scheme; data.data!! throws if the intent
     * carries no URI. Schemes other than file and content are ignored.
     */
    override fun handleIntentData(data: Intent) {
        firmwarePath = null
        firmwareUri = null
        isZipFile = true

        val uri = data.data!!

        if (uri.scheme == "file") {
            val path = uri.path!!
            val file = File(path)
            firmwarePath = path

            val extension = MimeTypeMap.getFileExtensionFromUrl(file.name)
            // Case-insensitive match anywhere in the extension, so "zip" and "ZIP" both set true;
            // a name without an extension gives an empty string and false.
            isZipFile = "(?i)ZIP".toRegex().find(extension) != null

            installFirmware(firmwareUri, file)
            firmwareFile = null
        } else if (uri.scheme == "content") {
            firmwareUri = uri
            val extras = data.extras
            if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                firmwareUri = extras.getParcelable(Intent.EXTRA_STREAM)
            }
            // The loader queries the original URI from the bundle, not the EXTRA_STREAM one, and
            // restartLoader under REQUEST_CODE discards any previous query so each pick is read
            // fresh.
            val bundle = Bundle()
            bundle.putParcelable(KEY_URI, uri)
            view.provideLoaderManager().restartLoader(REQUEST_CODE, bundle, object : LoaderManager.LoaderCallbacks<Cursor?> {

                override fun onLoadFinished(loader: Loader<Cursor?>, cursor: Cursor?) {
                    // Only the first row is read; the DATA column may be absent, hence the -1
                    // check.
                    if (cursor != null && cursor.moveToNext()) {
                        val fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
                        val fileSize = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE))
                        val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                        var path: String? = null
                        if (columnIndex != -1) {
                            path = cursor.getString(columnIndex)
                        }
                        if (!TextUtils.isEmpty(path)) {
                            firmwarePath = path
                        }
                        val extension = MimeTypeMap.getFileExtensionFromUrl(fileName)
                        isZipFile = "(?i)ZIP".toRegex().find(extension) != null
                        // A file is passed only when a non-empty DATA path was found; otherwise
                        // only the URI reaches the broadcast.
                        installFirmware(firmwareUri, if (firmwarePath.isNullOrEmpty()) null else File(firmwarePath!!))
                        firmwareFile = null
                    } else {
                        markUpdateStopped()
                        firmwarePath = null
                        firmwareUri = null
                        isZipFile = false
                        view.showToast(R.string.ota_error3)
                    }
                }

                override fun onLoaderReset(loader: Loader<Cursor?>) {
                    markUpdateStopped()
                    firmwarePath = null
                    firmwareUri = null
                    isZipFile = false
                }

                // Queries all columns of the URI stored under KEY_URI.
                override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor?> {
                    val imgUri = bundle!!.getParcelable<Uri>(KEY_URI)
                    return CursorLoader(context2, imgUri, null, null, null, null)
                }
            })
        }
    }

    /**
     * Shows the count from the device's answer; continuing runs startOtaWhenReady, and cancelling
     * leaves the update unstarted.
     */
    private fun showOldFirmwareDialog(version: Long, callback: UpdateCallback) {
        val builder = AlertDialog.Builder(context2)
        builder.setMessage(context2.getString(R.string.ota_old_dialog_message, version.toString() + ""))
        builder.setPositiveButton(R.string.ota_old_dialog_go_on, DialogInterface.OnClickListener { dialog, which -> startOtaWhenReady(callback) })
        builder.setNegativeButton(R.string.ota_old_dialog_cancel, null)
        builder.show()
    }

    /**
     * Forwards DFU service events to the presenter; most events are ignored, progress updates the
     * bar, and completion, abort, error and finish each clear the updating state.
     */
    private class DfuListener(private val presenter: FirmwarePresenter) : DfuStateListener {

        class DfuCompletedTask(private val dfuListener: DfuListener) : Runnable {
            override fun run() {
                this.dfuListener.presenter.view.showToast(R.string.ota_completed)
            }

        }

        override fun onDfuProcessStarting(deviceAddress: String?) {}

        override fun onDeviceDisconnecting(deviceAddress: String?) {}

        override fun onDfuProcessStarted(deviceAddress: String?) {
            presenter.view.showOtaInProgress()
        }

        override fun onFirmwareValidating(deviceAddress: String?) {}

        override fun onDeviceDisconnected(deviceAddress: String?) {}

        override fun onDfuCompleted(deviceAddress: String?) {
            // Only the toast is posted to the main executor; the state reset below runs on the
            // calling thread.
            AppExecutors.getInstance().mainExecutor().execute(DfuCompletedTask(this))

            presenter.markUpdateStopped()
            presenter.resetUpdateState()
        }

        override fun onDfuAborted(deviceAddress: String?) {
            presenter.markUpdateStopped()
            presenter.resetUpdateState()
        }

        override fun onProgressChanged(deviceAddress: String?, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            presenter.view.updateProgress(percent)
        }

        override fun onError(deviceAddress: String?, error: Int, errorType: Int, message: String?) {
            // Error 4098 also deletes the firmware file; picked files are not affected because
            // handleIntentData clears firmwareFile.
            if (error == 4098) {
                presenter.firmwareFile?.delete()
            }
            presenter.handleOtaError2()
        }

        override fun onDeviceConnected(deviceAddress: String?) {}

        override fun onDeviceConnecting(deviceAddress: String?) {}

        override fun onEnablingDfuMode(deviceAddress: String?) {}

        /**
         * The finished event goes through the same error path as onError, showing the ota_error
         * dialog and message.
         */
        override fun onDfuFinished() {
            presenter.handleOtaError()
        }
    }

    /**
     * Removes itself on its first result; only code 1001 continues, on the main thread.
     */
    private class ConnectionObserver(private val presenter: FirmwarePresenter, private val callback: UpdateCallback) : Observer<ApiResult> {
        override fun onChanged(result: ApiResult?) {
            DeviceCommander.getInstance().unregisterObserver(this)
            if (result == null) return
            if (result.code == 1001) {
                AppExecutors.getInstance().mainExecutor().execute(ReadyCheckTask(this, result))
            }
        }

        /**
         * Dismisses the loading shown by verifyFirmwareSupport. On success "number" must be a Long
         * or the cast throws; e.g. 3 opens the old-firmware dialog, while 0 calls onReady
         * directly.
         */
        private class ReadyCheckTask(private val observer: ConnectionObserver, private val result: ApiResult) : Runnable {
            override fun run() {
                observer.presenter.view.dismissDialog()
                if (result.hasError()) {
                    observer.presenter.showOtaErrorDialog()
                } else {
                    val number = result.data!!["number"] as Long
                    if (number > 0) {
                        observer.presenter.showOldFirmwareDialog(number, observer.callback)
                    } else {
                        observer.callback.onReady()
                    }
                }
            }
        }
    }

    /**
     * Continuation run once the device-side checks pass.
     */
    interface UpdateCallback {
        fun onReady()
    }

    companion object {
        /**
         * Shared by the file picker result, the permission request and the cursor loader id.
         */
        const val REQUEST_CODE = 1000
        const val KEY_URI = "uri"
        /**
         * Target version, also used to name the bundled asset.
         */
        const val FIRMWARE_VERSION = "1.4.0.0006"
        /**
         * "1.4.0.0006" formats to "VV330_FW_V1.4.0.0006.zip".
         */
        const val FIRMWARE_FILE_FORMAT = "VV330_FW_V%s.zip"
    }
}
