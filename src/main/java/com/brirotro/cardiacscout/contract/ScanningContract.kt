/*
 * Extends the device contract with scanning: the view gains callbacks for scan progress, each
 * found device, and an empty or finished scan, while the presenter gains scan control, refresh and
 * connection.
 */
package com.brirotro.cardiacscout.contract

import com.brirotro.sdk.ble.BluetoothScanListener
import com.brirotro.sdk.model.Device

/**
 * @description ScanningContract is a contract between the scanning view and its presenter.
 */
interface ScanningContract {

    interface ScanningView : DeviceContract.DeviceView {
        fun showScanning()
        fun onDeviceFound(device: Device)
        fun showNoDeviceFound()
        fun showScanComplete()
    }

    interface Presenter : DeviceContract.Presenter {
        /**
         * Takes a listener explicitly, unlike startScan, which has no parameter.
         */
        fun scanDevices(listener: BluetoothScanListener)
        fun connectDevice(device: Device)
        fun startScan()
        fun stopScan()
        fun refreshDevices()
    }
}
