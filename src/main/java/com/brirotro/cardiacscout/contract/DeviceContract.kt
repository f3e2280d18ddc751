package com.brirotro.cardiacscout.contract

import app.device.manager.ConnectionState
import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.HealthData

interface DeviceContract {
    /**
     * Base presenter for device screens. The pairing, patch-info, paired, firmware and main
     * presenters all extend it, so each receives connection, scan and health-data callbacks.
     */
    interface Presenter : IMVPBasePresenter {

        fun onRefresh()

        fun isReady(): Boolean

        fun onHealthData(data: HealthData)

        fun applyConnectState(state: ConnectionState)

        fun onConnectStateChanged(connected: Boolean)

        fun onDeviceUpdated(device: DeviceModel?)

        fun connectTo(device: DeviceModel)

        fun onScanStateChanged(startScan: Boolean)

        fun onAutoConnectChanged(autoConnectChanged: Boolean)

        /**
         * The type is a plain Int code.
         */
        fun onMessageReceived(type: Int)

    }

    interface PairPreparePresenter : Presenter {

        fun checkLocation()

        fun checkBluetooth()

    }

    interface PatchInfoPresenter : Presenter {

        fun loadPatchInfo()

    }

    interface PairedPresenter : Presenter {

        fun unpairDevice()

        fun refreshDevice()
    }

    /**
     * All device views derive from DeviceView, which adds nothing beyond UiView.
     */
    interface DeviceStateView : DeviceView {

        fun showSignal(signal: Int)

        fun showBatteryLevel(batteryLevel: Int)

        fun showPatchInfo()

        fun showDevice(device: DeviceModel?)

        fun showConnectState(state: ConnectionState)
    }

    interface PairPrepareView : DeviceView

    interface PairedView : DeviceView {
        /**
         * The name, version and serial number may each be null.
         */
        fun showDeviceName(deviceName: String?)

        fun showFirmwareVersion(version: String?)

        fun showSerialNumber(serialNumber: String?)
    }

    interface DeviceView : UiView
}
