/*
 * Sets out the shared device contract. Presenter receives connection state, scan, Bluetooth,
 * location, health-data and message callbacks. Three sub-presenters add pairing-flow navigation on
 * top of those callbacks. Every device view extends DeviceView, which is a plain UiView.
 */
package com.brirotro.cardiacscout.contract

import app.device.manager.ConnectionState
import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.HealthData

interface DeviceContract {
    interface Presenter : IMVPBasePresenter {

        fun onConnecting()

        fun checkBluetoothState(): Boolean

        fun onHealthData(data: HealthData)

        fun applyConnectState(state: ConnectionState)

        fun onConnectStateChanged(connected: Boolean)

        /**
         * onDeviceUpdated accepts a null device, while onDeviceConnected always gets one.
         */
        fun onDeviceUpdated(device: DeviceModel?)

        fun onDeviceConnected(device: DeviceModel)

        fun handleScanChanged(startScan: Boolean)

        fun onBluetoothChanged(enabled: Boolean)

        fun onLocationChanged(enabled: Boolean)

        fun onMessageReceived(type: Int)

    }

    /**
     * The sub-presenters inherit every Presenter callback, so an implementation must handle
     * connection events as well as its own navigation.
     */
    interface PairPreparePresenter : Presenter {

        fun openScanning()

        fun openMainPage()

    }

    interface PatchInfoPresenter : Presenter {

        fun navigateToPairing()

    }

    interface PairedPresenter : Presenter {

        fun navigateAfterPair()

        fun startScanning()
    }

    interface DeviceStateView : DeviceView {

        /**
         * The flash progress is shown with a maximum, updated through setFlashProgress and removed
         * with hideFlashProgress.
         */
        fun showFlashProgress(max: Int)

        fun setFlashProgress(progress: Int)

        fun hideFlashProgress()

        /**
         * Passing null allows the info area to be shown with no device.
         */
        fun showDeviceInfo(device: DeviceModel?)

        fun showConnectState(state: ConnectionState)
    }

    interface PairPrepareView : DeviceView

    interface PairedView : DeviceView {
        /**
         * The name, firmware and battery texts may each be null.
         */
        fun setDeviceNameText(deviceName: String?)

        fun setFirmwareVersionText(version: String?)

        fun setBatteryText(serialNumber: String?)
    }

    interface DeviceView : UiView
}
