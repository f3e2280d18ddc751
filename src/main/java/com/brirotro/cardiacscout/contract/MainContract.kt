/*
 * Defines the main-screen contract. Both presenters extend DeviceContract.Presenter and add screen
 * actions. MainView takes battery, heart-rate and ECG updates and can pause and resume the trace.
 */
package com.brirotro.cardiacscout.contract

import android.support.annotation.DrawableRes

interface MainContract {
    interface Presenter : DeviceContract.Presenter {
        fun showPairPreparation()
    }

    interface MainContentPresenter : DeviceContract.Presenter {
        fun onSignOutClick()

        fun onDeviceClick()
    }

    interface MainView : DeviceContract.DeviceView {
        /**
         * The drawable id may be null, so the battery text can be shown without an icon.
         */
        fun setBattery(batteryString: String, @DrawableRes batteryDrawable: Int?)

        fun setHeartRateText(heartRate: String)

        fun clearData()

        /**
         * The samples come as a FloatArray, and the IntArray of extra info may be null.
         */
        fun updateEcg(bufferData: FloatArray, info: IntArray?)

        fun updateHeartRate(heartRate: Int)

        fun setStateText(connectionString: String)

        fun pauseEcg()

        fun resumeEcg()

        fun showGodMode()

        fun showNoSignal()

    }

    interface MainBaseView : DeviceContract.DeviceView
}
