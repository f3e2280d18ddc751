/*
 * Scans over Bluetooth for ECG devices, filters the results by name and hands supported ones to
 * the view, then connects to the one the user picks. scanDevices starts the scan and arms a
 * two-minute timeout that opens the not-found screen unless a supported device is reported first.
 * The scanning flag keeps a second scan from starting while one runs. The destroyed flag stops a
 * delayed refresh from scanning after onDestroy. newRegister comes in the launching intent, is
 * read back by restoreArguments and is passed on to every screen this presenter opens.
 */
package com.brirotro.cardiacscout.presenter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import app.concurrency.AppExecutors
import app.base.ui.BaseFragment
import app.account.AccountManager
import app.database.SyncDataSource
import app.device.connect.DeviceManager
import app.device.service.BluetoothDeviceManager
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.pair.DeviceNotFoundActivity
import com.brirotro.cardiacscout.app.pair.ScanningActivity
import com.brirotro.cardiacscout.app.pair.TroubleshootingActivity
import com.brirotro.cardiacscout.contract.ScanningContract
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.sdk.ble.BluetoothScanListener
import com.brirotro.sdk.model.Device
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ScanningPresenter : DevicePresenter<ScanningContract.ScanningView>, ScanningContract.Presenter {
    companion object {
        /**
         * The extra key must match the one restoreArguments reads, and a missing extra reads back
         * as false.
         */
        fun createIntent(context: Context, newRegister: Boolean): Intent {
            val intent = Intent(context, ScanningActivity::class.java)
            intent.putExtra("newRegister", newRegister)
            return intent
        }
    }

    constructor(activity: BaseActivity) : super(activity)
    constructor(baseFragment: BaseFragment) : super(baseFragment)

    var scanning = false
    private var newRegister = false
    private val handler = Handler()
    private val scanTimeoutTask = NotFoundTimeout()
    /**
     * Set in onDestroy before the scan stops, so the delayed callback in refreshDevices can tell
     * that the presenter is gone.
     */
    private var destroyed = false

    /**
     * The part after "/" must start with a model letter and a digit:
     * "A" needs 6 or higher, "C" needs 4 or higher.
     */
    private fun isSupportedName(fullName: String): Boolean {
        // Only the second segment after splitting on "/" is checked. For example, "ECG/A7" gives
        // "A7", prefix "A" and major 7, which passes. "ECG/C3" fails, and so does a name with no
        // "/".
        if (TextUtils.isEmpty(fullName)) return false
        val names = fullName.split("/")
        if (names.size < 2) {
            return false
        }
        val name = names[1]
        if (TextUtils.isEmpty(name) || name.length < 2) {
            return false
        }

        val prefix = name.substring(0, 1)
        val major = name.substring(1, 2)

        if (!TextUtils.isDigitsOnly(major)) return false

        val majorVersion = major.toInt()
        if ("A" == prefix) {
            if (majorVersion < 6) return false
        } else if ("C" == prefix) {
            if (majorVersion < 4) return false
        } else {
            return false
        }
        return true
    }

    private inner class ScanListener : BluetoothScanListener {
        override fun onStart() {

        }

        override fun onStop() {
        }

        override fun onDeviceFound(device: Device) {
            // Names are matched against "ECG" ignoring case before the version check, so any other
            // device is dropped without notice.
            if (!device.name.startsWith("ECG", true)) return

            if (!isSupportedName(device.name)) return

            // Any supported device cancels the pending not-found timeout.
            handler.removeCallbacks(scanTimeoutTask)
            view.onDeviceFound(device)
        }

        override fun onError(code: Int, message: String) {
        }

    }

    var scanListener: BluetoothScanListener = ScanListener()

    fun dismissDialog() {
    }

    override fun onDestroy() {
        destroyed = true
        handler.removeCallbacks(scanTimeoutTask)
        stopScan()
        super.onDestroy()
    }

    override fun startScan() {
        // Opens the troubleshooting screen and starts no scan here; scans begin through
        // scanDevices from initData or refreshDevices.
        val intent = TroubleshootingActivity.createIntent(context2, newRegister)
        view.startActivity(intent)
    }

    override fun stopScan() {
        // Returns early when no scan is running, so repeated calls never reach the device manager.
        if (scanning == false) return
        scanning = false
        BluetoothDeviceManager.getInstance(context2).stopScan2()
    }

    override fun refreshDevices() {
        stopScan()
        view.showScanning()
        // Waits 500 ms off the main thread, then switches back to the main executor to start the
        // scan, skipping it if the presenter was destroyed in the meantime.
        GlobalScope.launch {
            delay(500)
            AppExecutors.getInstance().mainExecutor().execute {
                if (!destroyed) scanDevices(scanListener)
            }
        }
    }

    override fun onDeviceConnected(device: DeviceModel) {
        val intent = PairedPresenter.createIntent(context2, newRegister)
        view.startActivity(intent)

        showConnectingDialog()
        val account = AccountManager.getCurrentAccount(context2)
        // Without an organisation the device is not bound to one.
        val organization = account?.organizationName
        // Feedback is submitted only when there is an account with an organisation name; otherwise
        // only the navigation and the dialog happen.
        if (account != null && organization != null) {
            SyncDataSource.getInstance(context2).submitFeedback(
                null,
                organization,
                account.userName,
                device.name!!, null)
        }
    }

    override fun onMessageReceived(error: Int) {
        // One error code gets its own dialog, and every other code shows a generic
        // connection-error toast.
        if (error == DeviceManager.getUnsupportedAppCode()) {
            showUnsupportedAppDialog()
        } else {
            view.showToast(R.string.scan_connect_error)
        }
    }

    override fun restoreArguments(args: Bundle) {
        newRegister = args.getBoolean("newRegister", false)
    }

    override fun connectDevice(device: Device) {
        stopScan()
        BluetoothDeviceManager.getInstance(context2).connectTo(
            DeviceModel(device)
        )
    }

    override fun scanDevices(listener: BluetoothScanListener) {
        // A second call while scanning returns here, so the timeout is not posted twice.
        if (scanning) return
        scanning = true
        BluetoothDeviceManager.getInstance(context2).startScan(listener)
        // 2 * 60 * 1000 ms is 120000 ms, two minutes until NotFoundTimeout runs.
        handler.postDelayed(scanTimeoutTask, 2 * 60 * 1000L)
    }

    override fun initData() {
        super.initData()
        scanDevices(scanListener)
    }

    inner class NotFoundTimeout : Runnable {
        override fun run() {
            view.startActivity(
                DeviceNotFoundActivity.newIntent(
                    context2,
                    newRegister
                )
            )
        }
    }
}
