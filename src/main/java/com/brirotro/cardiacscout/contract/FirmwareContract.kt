/*
 * Extends the device contract for firmware updates, so the presenter also gets every connection
 * callback. The view reports each stage of an update and its progress, and hands the presenter a
 * support LoaderManager.
 */
package com.brirotro.cardiacscout.contract

import android.content.Intent
import android.support.v4.app.LoaderManager

interface FirmwareContract {
    interface Presenter : DeviceContract.Presenter {

        /**
         * The pickFile flag selects between two start paths, and openFilePicker and
         * handleIntentData take an Intent-based file choice.
         */
        fun startUpdate(pickFile: Boolean)

        fun isNotUpdating(): Boolean

        fun openFilePicker()

        fun handleIntentData(data: Intent)
    }

    interface FirmwareView : DeviceContract.DeviceView {
        fun setVersion(version: String)

        fun showNewAvailable()

        fun showDownloading()

        fun showOtaInProgress()

        fun showErrorMessage(error: String)

        fun showUpToDate()

        fun showPreparing()

        fun showBatteryLow()

        fun showDisconnected()

        fun updateProgress(progress: Int)

        /**
         * The presenter obtains its LoaderManager from the view rather than holding one itself.
         */
        fun provideLoaderManager(): LoaderManager

        fun setUpdating(updating: Boolean)

        fun setTips(tip: String)

    }
}
