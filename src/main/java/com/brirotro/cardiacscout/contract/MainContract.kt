package com.brirotro.cardiacscout.contract

import android.support.annotation.DrawableRes

interface MainContract {
    /**
     * Both presenters extend DeviceContract.Presenter, so they share device state callbacks.
     */
    interface Presenter : DeviceContract.Presenter {
        fun showPairPreparation()
    }

    interface MainContentPresenter : DeviceContract.Presenter {
        fun onPageHidden()

        fun onPageShown()
    }

    interface MainView : DeviceContract.DeviceView {
        /**
         * The drawable is nullable.
         */
        fun showTip(tip: String, @DrawableRes drawable: Int?)

        fun showFirmwareVersion(firmwareVersion: String)

        fun showLeadOff()

        /**
         * Markers may be null alongside the ECG samples.
         */
        fun showEcg(ecgData: FloatArray, markers: IntArray?)

        fun showBatteryLevel(batteryLevel: Int)

        fun showDeviceName(deviceName: String)

        fun showNoData()

        fun showEmptyView()

        fun showUnsupported()

        fun hideConnecting()

    }

    /**
     * Adds nothing to DeviceView.
     */
    interface MainBaseView : DeviceContract.DeviceView
}
