/*
 * Lists nearby devices reported by the presenter during a scan and passes the tapped one back to
 * the presenter to connect. The presenter drives the screen through the view callbacks:
 * showScanning empties the list, onDeviceFound inserts each result in signal order, and
 * showScanComplete and showNoDeviceFound both close the screen. Tapping the troubleshoot text
 * starts a new scan. A new intent delivered to this activity asks the presenter to refresh its
 * devices.
 */
package com.brirotro.cardiacscout.app.pair

import android.content.Intent
import android.view.View

import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.ScanningContract
import app.event.type.DeviceItem as ScanItem
import com.brirotro.cardiacscout.presenter.ScanningPresenter
import com.brirotro.sdk.model.Device

import eu.davidea.flexibleadapter.common.FlexibleItemDecoration

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager
import eu.davidea.flexibleadapter.items.IFlexible

import kotlinx.android.synthetic.main.activity_scanning.*

class ScanningActivity :
        MVPBaseActivity<ScanningContract.Presenter>(),
        ScanningContract.ScanningView,
        FlexibleAdapter.OnItemClickListener {

    lateinit var adapter: FlexibleAdapter<IFlexible<*>>

    override fun initViews() {
        val llm = SmoothScrollLinearLayoutManager(this)
        rv.layoutManager = llm
        rv.setHasFixedSize(true)
        rv.addItemDecoration(FlexibleItemDecoration(this).withDefaultDivider())
        // The adapter starts empty and gets this activity as its listener object, which is how
        // onItemClick receives taps.
        adapter = FlexibleAdapter(ArrayList(), this)
        rv.adapter = adapter
    }

    override fun initData() {
    }

    override fun initEvents() {
        super.initEvents()
        tvTroubleshoot.setOnClickListener { presenter.startScan() }
    }

    override fun createPresenter(): ScanningPresenter {
        return ScanningPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_scanning
    }

    override fun onItemClick(view: View, position: Int): Boolean {
        adapter.getItem(position)?.let {
            // Every row is expected to be a scan item; any other item type throws here.
            val item = it as ScanItem
            presenter.connectDevice(item.device)
        }
        // Returning false tells the adapter not to activate the tapped row.
        return false
    }

    override fun showScanning() {
        adapter.clear()
    }

    override fun showScanComplete() {
        finish2()
    }

    override fun showNoDeviceFound() {
        finish2()
    }

    // Keeps the list ordered by signal strength: a new device goes before the first weaker one
    override fun onDeviceFound(device: Device) {
        val deviceCount = adapter.itemCount
        for (i in 0 until deviceCount) {
            val item = adapter.getItem(i) as ScanItem?

            if (item != null) {
                val rssi = device.rssi
                // A device with equal signal goes ahead of the existing entry. Example: with rows
                // at -40 and -70 and a new device at -55, the test -55 >= -40 fails and -55 >= -70
                // holds, so the device is inserted at index 1.
                if (rssi >= item.device.rssi) {
                    adapter.addItem(i, ScanItem(device))
                    return
                }
            }
        }

        // Reached on an empty list or when no row is weaker, so the device goes last.
        adapter.addItem(ScanItem(device))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        presenter.refreshDevices()
    }
}
