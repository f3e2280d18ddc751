/*
 * A settings hub whose rows open the profile, about, firmware, notification, filter, delete-data
 * and battery-optimization screens. initEvents sets which rows are visible, and initData sends
 * every row click to onClick. The firmware row is gated by checkFirmware, which reads the shared
 * connection state and connected device from BaseDeviceManager. Only the battery prompt is kept in
 * the dialog field, so it is the only dialog dismissed in onDestroy.
 */
package com.brirotro.cardiacscout.app.settings

import android.support.v7.app.AlertDialog
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.content.ContextCompat
import android.view.View
import app.ui.util.AppUtils
import app.config2.AppConstants
import app.device.manager.BaseDeviceManager
import app.device.manager.ConnectionState
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.pair.PairPrepareActivity
import kotlinx.android.synthetic.main.activity_setting.*

class SettingsActivity : BaseActivity(), View.OnClickListener {

    // Holds only the battery prompt. It is used to stop a second copy opening and to dismiss it
    // when the activity is destroyed.
    var dialog: AlertDialog? = null

    // Does nothing below API 23. If the app is not yet exempt from battery optimization, the user
    // gets the explanatory dialog first. If it is already exempt, the system's
    // battery-optimization list opens directly.
    private fun openBatteryOptimizationSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                showBatteryDialog()
            } else {
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
    }

    // Returns whether the firmware screen may be opened; otherwise shows the matching dialog
    private fun checkFirmware(): Boolean {
        // Decision order: not Connected shows the pairing dialog and returns false. Connected with
        // no device object returns true. The firmware-update flag on returns true. Otherwise a
        // non-empty version for which AppUtils.isNewerVersion is false against the fixed threshold
        // shows the up-to-date dialog and returns false. A null or empty version falls through to
        // true.
        if (BaseDeviceManager.connectState !== ConnectionState.Connected) {
            showUnconnectedDialog()
            return false
        } else if (BaseDeviceManager.connectedDevice == null) {
            return true
        } else if (AppConstants.isFirmwareUpdateEnabled()) {
            return true
        } else if (!BaseDeviceManager.connectedDevice!!.fwVersion.isNullOrEmpty()
                && !AppUtils.isNewerVersion(BaseDeviceManager.connectedDevice!!.fwVersion!!, "1.4.0.0006")) {
            showUpToDateDialog()
            return false
        }
        return true
    }


    // Dismisses only a dialog that is currently on screen, so it can be called when none was ever
    // created.
    private fun dismissDialog2() {
        if (dialog != null && dialog!!.isShowing()) {
            dialog!!.dismiss()
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun showBatteryDialog() {
        // Skips the dialog when the activity is not active, and does not stack a second copy on
        // one already showing.
        if (!isActive()) return
        if (dialog != null && dialog!!.isShowing()) {
            return
        }
        // Yes asks the system to exempt this package directly through a package: URI. If the
        // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission is denied, it opens the general
        // optimization list instead.
        dialog = AlertDialog.Builder(this)
                .setMessage(R.string.dialog_battery_message)
                .setPositiveButton(R.string.dialog_notification_go, { dialog, which ->
                    if (ContextCompat.checkSelfPermission(this@SettingsActivity, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) === PackageManager.PERMISSION_DENIED) {
                        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } else {
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.data = Uri.parse("package:$packageName")
                        startActivity(intent)
                    }
                })
                .setNegativeButton(R.string.sign_out_cancel, null)
                .show()
    }


    // Not stored in the dialog field, so onDestroy does not dismiss it. Its only button leads to
    // PairPrepareActivity, and otherwise it is closed by cancelling.
    private fun showUnconnectedDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.firmware_unconnect_dialog_message)
        builder.setPositiveButton(R.string.firmware_unconnect_dialog_to, { dialog, which -> startActivity(Intent(this, PairPrepareActivity::class.java)) })
        builder.show()
    }


    // A single Done button closes the dialog. Like the pairing dialog, it is not tracked.
    private fun showUpToDateDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.firmware_up_to_date_dialog_message)
        builder.setPositiveButton(R.string.done, null)
        builder.show()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun initViews() {

    }

    override fun handleExtras(bundle: Bundle) {

    }

    override fun initEvents() {
        // The filter row is hidden in demo or simulator mode. The background row shows only on API
        // 23 and up, where the battery-optimization APIs exist.
        if (AppConstants.isDemoModeEnabled() || AppConstants.isSimulatorEnabled()) {
            tvFilter.visibility = View.GONE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tvBackground.visibility = View.VISIBLE
        } else {
            tvBackground.visibility = View.GONE
        }
    }

    override fun initData() {
        tvProfile.setOnClickListener(this)
        tvAbout.setOnClickListener(this)
        tvFirmware.setOnClickListener(this)
        tvNotification.setOnClickListener(this)
        tvFilter.setOnClickListener(this)
        tvBackground.setOnClickListener(this)
        tvDeleteData.setOnClickListener(this)
    }

    // Only the firmware and background rows run a check before navigating, and every other row
    // starts its activity straight away.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvProfile -> {
                // The profile to view and edit, without the newRegister extra.
                startActivity(ProfileActivity.newIntent(this))
            }
            R.id.tvAbout -> {
                startActivity(Intent(this, AboutActivity::class.java))
            }
            R.id.tvFirmware -> {
                if (checkFirmware()) {
                    startActivity(Intent(this, FirmwareActivity::class.java))
                }
            }
            R.id.tvNotification -> startActivity(Intent(this, NotificationActivity::class.java))
            R.id.tvFilter -> startActivity(Intent(this, FilterActivity::class.java))
            R.id.tvDeleteData -> startActivity(Intent(this, DeleteCacheActivity::class.java))
            R.id.tvBackground ->{
                openBatteryOptimizationSettings()
            }
        }
    }

    // The battery dialog is dismissed before super.onDestroy so it is not left attached to a
    // destroyed window.
    override fun onDestroy() {
        dismissDialog2()
        super.onDestroy()
    }

}
