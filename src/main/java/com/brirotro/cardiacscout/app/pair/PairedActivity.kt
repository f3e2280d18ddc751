/*
 * Shows the result of a pairing. The presenter fills in the firmware, device name and battery text
 * through the three setters, and the buttons hand navigation back to it. Next continues after
 * pairing, while Rescan and the back key both restart scanning.
 */
package com.brirotro.cardiacscout.app.pair

import android.widget.Button
import android.widget.TextView
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.DeviceContract
import com.brirotro.cardiacscout.presenter.PairedPresenter

class PairedActivity : MVPBaseActivity<DeviceContract.PairedPresenter>(), DeviceContract.PairedView {
    override fun createPresenter(): PairedPresenter {
        return PairedPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_paired
    }

    override fun initViews() {
    }

    override fun initData() {
        findViewById<Button>(R.id.btnNext).setOnClickListener { presenter.navigateAfterPair() }
        findViewById<Button>(R.id.btnRescan).setOnClickListener { presenter.startScanning() }
    }

    override fun setFirmwareVersionText(text: String?) {
        // A null text clears the field, since TextView shows null as empty.
        findViewById<TextView>(R.id.tvFirmwareVersion).text = text
    }

    override fun setDeviceNameText(text: String?) {
        findViewById<TextView>(R.id.tvDevice).text = text
    }

    override fun setBatteryText(text: String?) {
        findViewById<TextView>(R.id.tvBattery).text = text
    }

    /**
     * The default back behaviour is replaced: back goes through navigateBack, which starts
     * scanning again.
     */
    override fun onBackPressed() {
        navigateBack()
    }

    override fun navigateBack() {
        presenter.startScanning()
    }
}
