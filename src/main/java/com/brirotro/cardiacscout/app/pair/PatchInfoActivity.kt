/*
 * Displays the connected patch: firmware version, battery, serial and a progress bar for flash
 * transfers, all driven by the PatchInfoPresenter through the DeviceStateView callbacks.
 * showConnectState sets which rows are visible and what the single action button says, while
 * showDeviceInfo fills in the version and battery text. The flash methods show, advance and hide
 * the progress bar. The action button always calls navigateToPairing whatever its label, so its
 * meaning comes from the presenter. A change to the Connecting or Connected state, or any other
 * state, also hides and resets the flash bar.
 */
package com.brirotro.cardiacscout.app.pair

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.device.manager.BaseDeviceManager
import app.device.manager.ConnectionState
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.DeviceContract
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.presenter.PatchInfoPresenter

/**
 * Shows the current connected device information.
 *
 * Shows the firmware version/connection state/serial number/battery information of the connected device.
 */
class PatchInfoActivity : MVPBaseActivity<DeviceContract.PatchInfoPresenter>(), DeviceContract.DeviceStateView {

    override fun getLayoutId(): Int {
        return R.layout.activity_device
    }

    override fun initViews() {
    }

    override fun initData() {
        // The same handler serves the connecting, disconnect and pair labels set in
        // showConnectState.
        findViewById<Button>(R.id.btnDelete).setOnClickListener { presenter.navigateToPairing() }
    }

    override fun createPresenter(): PatchInfoPresenter {
        return PatchInfoPresenter(this)
    }

    override fun showDeviceInfo(deviceModel: DeviceModel?) {
        // Inside with, this is the possibly null model, so each field is reached after a null
        // check.
        with(deviceModel) {
            if (this == null) {
                findViewById<TextView>(R.id.tvVersion).text = getString(R.string.version, "N/A")
            } else {
                findViewById<TextView>(R.id.tvVersion).text = getString(R.string.version, fwVersion)
            }
            // A missing model and missing battery info both fall back to N/A.
            if (this?.batteryInfo == null) {
                findViewById<TextView>(R.id.tvBattery).text = getString(R.string.battery, "N/A")
            } else {
                // The percent gets a sign appended, so a percent of 80 shows as 80% in the battery
                // string.
                findViewById<TextView>(R.id.tvBattery).text = getString(R.string.battery, "${this.batteryInfo!!.percent}%")
            }
        }
    }

    /**
     * Call before setFlashProgress. It reveals the bar and its label and sets the scale, so with
     * max 200 a later progress of 50 fills a quarter of the bar.
     */
    override fun showFlashProgress(max: Int) {
        findViewById<ProgressBar>(R.id.pbFlash).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvFlash).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.pbFlash).max = max
    }

    override fun setFlashProgress(progress: Int) {
        findViewById<ProgressBar>(R.id.pbFlash).progress = progress
    }

    /**
     * Also resets progress to 0, so the next showFlashProgress starts from an empty bar.
     */
    override fun hideFlashProgress() {
        findViewById<ProgressBar>(R.id.pbFlash).visibility = View.GONE
        findViewById<TextView>(R.id.tvFlash).visibility = View.GONE
        findViewById<ProgressBar>(R.id.pbFlash).progress = 0
    }

    override fun showConnectState(connectState: ConnectionState) {
        when (connectState) {
            // While connecting, the button shows the connecting text in red, and all info rows and
            // the flash bar are hidden.
            ConnectionState.Connecting -> {
                findViewById<Button>(R.id.btnDelete).setText(R.string.device_connectin_state_connecting)
                findViewById<Button>(R.id.btnDelete).setBackgroundColor(ContextCompat.getColor(this, R.color.red_main))
                findViewById<TextView>(R.id.tvVersion).visibility = View.GONE
                findViewById<TextView>(R.id.tvBattery).visibility = View.GONE
                findViewById<TextView>(R.id.tvSerial).visibility = View.GONE
                findViewById<ProgressBar>(R.id.pbFlash).visibility = View.GONE
                findViewById<TextView>(R.id.tvFlash).visibility = View.GONE
                findViewById<ProgressBar>(R.id.pbFlash).progress = 0
            }
            ConnectionState.Connected -> {
                // The serial comes from the device manager's connected device name, and the !!
                // throws if no device is set when Connected arrives.
                findViewById<TextView>(R.id.tvSerial).text = getString(R.string.serial, BaseDeviceManager.connectedDevice!!.name)
                findViewById<Button>(R.id.btnDelete).setText(R.string.disconnect_device)
                findViewById<Button>(R.id.btnDelete).setBackgroundColor(ContextCompat.getColor(this, R.color.red_main))
                // The version and battery rows are shown but keep whatever text showDeviceInfo
                // last wrote.
                findViewById<TextView>(R.id.tvVersion).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvBattery).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvSerial).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.pbFlash).visibility = View.GONE
                findViewById<TextView>(R.id.tvFlash).visibility = View.GONE
                findViewById<ProgressBar>(R.id.pbFlash).progress = 0
            }
            else -> {
                findViewById<TextView>(R.id.tvVersion).text = getString(R.string.version, "N/A")
                findViewById<TextView>(R.id.tvBattery).text = getString(R.string.battery, "N/A")
                findViewById<TextView>(R.id.tvSerial).text = getString(R.string.serial, "N/A")
                findViewById<Button>(R.id.btnDelete).setText(R.string.pair_device)
                findViewById<Button>(R.id.btnDelete).setBackgroundColor(ContextCompat.getColor(this, R.color.green_main))
                findViewById<TextView>(R.id.tvVersion).visibility = View.GONE
                findViewById<TextView>(R.id.tvBattery).visibility = View.GONE
                findViewById<TextView>(R.id.tvSerial).visibility = View.GONE
                findViewById<ProgressBar>(R.id.pbFlash).visibility = View.GONE
                findViewById<TextView>(R.id.tvFlash).visibility = View.GONE
                findViewById<ProgressBar>(R.id.pbFlash).progress = 0
            }
        }
    }
}
