/*
 * Drives the screen shown after a patch is paired: it fills in the device name, battery and
 * firmware text from connection and device updates, and decides where the user goes next. A
 * newRegister flag is put into the intent by createIntent, read back by restoreArguments, and
 * passed on to whichever screen opens next (charging or scanning). After pairing, a low battery
 * leads to the charging screen, and anything else leads to the main screen.
 */
package com.brirotro.cardiacscout.presenter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.base.ui.BaseFragment
import app.device.manager.BaseDeviceManager
import app.device.manager.CompletionCallback
import app.device.manager.ConnectionState
import app.device.service.BluetoothDeviceManager
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.pair.ChargingPatchActivity
import com.brirotro.cardiacscout.app.pair.PairedActivity
import com.brirotro.cardiacscout.contract.DeviceContract
import com.brirotro.cardiacscout.model.DeviceModel

class PairedPresenter : DevicePresenter<DeviceContract.PairedView>, DeviceContract.PairedPresenter {

    constructor(activity: BaseActivity) : super(activity)
    constructor(fragment: BaseFragment) : super(fragment)

    /**
     * Stays false unless restoreArguments finds a true "newRegister" extra, so it must run before
     * navigation for true to be passed on.
     */
    private var newRegister: Boolean = false

    override fun navigateAfterPair() {

        // A patch at 30% or less has to be charged before it is used
        val battery = BaseDeviceManager.getConnectedDevice()?.batteryInfo
        // The threshold is inclusive: 30% opens the charging screen and 31% opens the main screen.
        // With no connected device or no battery info, the user goes to the main screen.
        if (battery != null && battery.percent <= 30) {
            view.startActivity(ChargingPatchActivity.newIntent(context2, newRegister))
            return
        } else {
            val intent = MainPresenter.newIntent(context2)
            // With CLEAR_TOP, an existing main activity in the back stack is brought forward and
            // the activities above it are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            view.startActivity(intent)
        }


    }

    override fun startScanning() {
        // The loading dialog stays up until the callback completes. Then it is dismissed, the
        // scanning screen opens with the same newRegister flag, and this screen is closed through
        // finish2.
        view.showLoading()
        BluetoothDeviceManager.getInstance(context2).attachCallback(object : CompletionCallback {
            override fun onComplete() {
                view.dismissDialog()
                view.startActivity(ScanningPresenter.createIntent(context2, newRegister))
                view.finish2()
            }
        })
    }


    override fun restoreArguments(bundle: Bundle) {
        // The key matches the one written by createIntent; a missing extra reads as false.
        newRegister = bundle.getBoolean("newRegister", false)
    }


    override fun applyConnectState(connectState: ConnectionState) {
        super.applyConnectState(connectState)
        // Any state other than Connected clears the name. When the state is Connected but there is
        // no device, the text is left as it was.
        if (connectState == ConnectionState.Connected) {
            BaseDeviceManager.getConnectedDevice()?.apply {
                view.setDeviceNameText(name)
            }
        } else {
            view.setDeviceNameText("")
        }
    }

    override fun onDeviceUpdated(model: DeviceModel?) {
        // A null model and a null batteryInfo both show "N/A"; otherwise the percent is shown with
        // a sign, e.g. 85 becomes "85%".
        if (model?.batteryInfo == null) {
            view.setBatteryText(context2.getString(R.string.battery, "N/A"))
        } else {
            model.batteryInfo!!.let {
                view.setBatteryText(context2.getString(R.string.battery, "${it.percent}%"))
            }
        }
        // Firmware shows "N/A" only when there is no model; fwVersion is passed through unchanged.
        if (model == null) {
            view.setFirmwareVersionText(context2.getString(R.string.firmware_version, "N/A"))
        } else {
            view.setFirmwareVersionText(context2.getString(R.string.firmware_version, model.fwVersion))
        }
    }
    companion object PairedIntentFactory {
        /**
         * The extra key must match the one read in restoreArguments.
         */
        fun createIntent(context: Context, newRegister: Boolean): Intent =
                Intent(context, PairedActivity::class.java).run {
                    putExtra("newRegister", newRegister)
                    this
                }


    }
}
