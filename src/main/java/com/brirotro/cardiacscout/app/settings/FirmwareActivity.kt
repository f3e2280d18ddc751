/*
 * Drives the firmware update screen through the FirmwareView callbacks that its presenter calls.
 * Each show* method and showErrorMessage puts the screen into one state: it sets the tip text and
 * the visibility of all five elements (the version, the download button, the connect button, the
 * progress bar and the progress text). So each call replaces the previous state completely.
 * setUpdating and updateProgress change the note and the progress on top of whichever state is
 * shown. Back presses and finish2 are ignored while the presenter reports that an update is
 * running.
 */
package com.brirotro.cardiacscout.app.settings

import android.content.Intent
import android.support.v4.app.LoaderManager
import android.view.View
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.pair.PairPrepareActivity
import com.brirotro.cardiacscout.contract.FirmwareContract
import com.brirotro.cardiacscout.presenter.FirmwarePresenter
import kotlinx.android.synthetic.main.activity_firmware.*

class FirmwareActivity : MVPBaseActivity<FirmwareContract.Presenter>(), FirmwareContract.FirmwareView {
    override fun getLayoutId(): Int {
        return R.layout.activity_firmware
    }

    override fun initViews() {

    }

    override fun initData() {
        // A long press on view calls startUpdate(true), while the download button calls
        // startUpdate(false); returning true marks the long press as consumed, so no ordinary
        // click fires after it.
        view.setOnLongClickListener {
            presenter.startUpdate(true)
            true
        }
        btnDownload.setOnClickListener { presenter.startUpdate(false) }
        // Opens PairPrepareActivity; among the state methods, only showDisconnected makes this
        // button visible.
        btConnecte.setOnClickListener { startActivity(Intent(this, PairPrepareActivity::class.java)) }
    }

    override fun setUpdating(updating: Boolean) {
        // tvNote is changed only here, so it keeps its visibility across all the show* state
        // changes.
        tvNote.visibility = if (updating) View.VISIBLE else View.GONE
    }

    override fun setTips(value: String) {
        tvTips.text = value
    }

    override fun updateProgress(progress: Int) {
        progressBar.progress = progress
        // For a progress of 42, the bar moves to 42 and R.string.completed is filled with the text
        // "42"; the bar's maximum is not set in this class.
        val text = getString(R.string.completed, progress.toString())
        tvProgress.text = text
    }

    override fun setVersion(version: String) {
        tvVersion.text = version
    }

    override fun provideLoaderManager(): LoaderManager {
        // Returns a loader manager tied to this activity's lifecycle.
        return LoaderManager.getInstance(this)
    }

    override fun showNewAvailable() {
        // This is the only state that shows the download button.
        tvTips.setText(R.string.new_available)
        tvVersion.visibility = View.GONE
        btnDownload.visibility = View.VISIBLE
        btConnecte.visibility = View.GONE
        progressBar.visibility = View.GONE
        tvProgress.visibility = View.GONE
    }

    override fun showUpToDate() {
        // This is the only state that shows tvVersion.
        tvTips.setText(R.string.up_to_date)
        tvVersion.visibility = View.VISIBLE
        btnDownload.visibility = View.GONE
        btConnecte.visibility = View.GONE
        progressBar.visibility = View.GONE
        tvProgress.visibility = View.GONE
    }

    override fun onBackPressed() {
        // While an update is running, the back press is swallowed and the screen stays open;
        // finish2 below uses the same check.
        if (presenter.isNotUpdating()) {
            super.onBackPressed()
        }
    }

    override fun showDownloading() {
        tvTips.setText(R.string.downloading_newest)
        tvVersion.visibility = View.GONE
        btnDownload.visibility = View.GONE
        btConnecte.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        tvProgress.visibility = View.VISIBLE
        // showPreparing leaves the bar indeterminate, so it is switched back and restarted at 0
        // before real progress arrives.
        progressBar.isIndeterminate = false
        progressBar.progress = 0
    }

    override fun showBatteryLow() {
        tvTips.setText(R.string.ota_battery_low)
        tvVersion.visibility = View.GONE
        btnDownload.visibility = View.GONE
        btConnecte.visibility = View.GONE
        progressBar.visibility = View.GONE
        tvProgress.visibility = View.GONE
    }

    override fun showPreparing() {
        tvTips.setText(R.string.waiting)
        tvVersion.visibility = View.GONE
        btnDownload.visibility = View.GONE
        btConnecte.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        tvProgress.visibility = View.VISIBLE
        // Clears any leftover percentage text, and the bar spins without a value until a
        // determinate state resets it.
        tvProgress.text = ""
        progressBar.isIndeterminate = true
    }

    override fun showOtaInProgress() {
        tvTips.setText(R.string.OTAing_newest)
        tvVersion.visibility = View.GONE
        btnDownload.visibility = View.GONE
        btConnecte.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        tvProgress.visibility = View.VISIBLE
        // Resets the bar the same way as showDownloading, so an OTA that follows the preparing
        // state starts from a determinate 0.
        progressBar.isIndeterminate = false
        progressBar.progress = 0
    }

    override fun showDisconnected() {
        tvTips.setText(R.string.device_connectin_state_disconnected)
        tvVersion.visibility = View.GONE
        btnDownload.visibility = View.GONE
        btConnecte.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        tvProgress.visibility = View.GONE
        // The bar is hidden here, but resetting it leaves no stale indeterminate mode or old value
        // behind.
        progressBar.isIndeterminate = false
        progressBar.progress = 0
    }

    override fun createPresenter(): FirmwarePresenter {
        return FirmwarePresenter(this)
    }

    override fun finish2() {
        if (presenter.isNotUpdating()) {
            super.finish2()
        }
    }

    override fun showErrorMessage(error: String) {

        // Shows the raw error string in place of a tip resource and hides every other element,
        // including the connect button.
        tvTips.text = error
        tvVersion.visibility = View.GONE
        btnDownload.visibility = View.GONE
        btConnecte.visibility = View.GONE
        progressBar.visibility = View.GONE
        tvProgress.visibility = View.GONE
    }
}
