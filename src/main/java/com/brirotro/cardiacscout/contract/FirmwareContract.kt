package com.brirotro.cardiacscout.contract

import android.content.Intent
import android.support.v4.app.LoaderManager

interface FirmwareContract {
    /**
     * Extends DeviceContract.Presenter, so the firmware screen also gets the device connection
     * callbacks.
     */
    interface Presenter : DeviceContract.Presenter {

        fun startUpgrade()

        fun isUpgrading(): Boolean

        fun setDfuRunning(dfuRunning: Boolean)

        fun handleIntent(intent: Intent)
    }

    interface FirmwareView : DeviceContract.DeviceView {
        fun showVersion(version: String)

        fun showUpgradeStart()

        fun showDownloading()

        fun showUpgradeFinish()

        fun showUpgradeFailed()

        fun showNoNewVersion()

        fun showChecking()

        /**
         * The progress value is an Int.
         */
        fun setProgress(progress: Int)

        /**
         * Exposes the support LoaderManager from the view to the presenter.
         */
        fun getLoaderManager(): LoaderManager

        fun setUpgrading(upgrading: Boolean)

        fun showFirmwareTip(tip: String)

        fun showFileName(fileName: String)

        fun hideProgress()

    }
}
