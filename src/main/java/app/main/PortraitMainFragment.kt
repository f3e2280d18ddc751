/*
 * Shows the live ECG screen in portrait and adds a navigation drawer with links to device info,
 * history, settings, legal pages, support email, sign-out and a test screen, plus battery and
 * connection text. initData hides or shows menu entries from the app mode flags in AppConstants
 * and from the current account's login type. onClick starts activities directly, except
 * llConnection and tvSignOut, which go to the presenter. The ECG plotter, the invert toggle and
 * the StatusViewManager registration follow the same lifecycle order as the landscape screen:
 * create in initViews, enable on resume, disable on pause, remove topView in onDestroyView, stop
 * in onDestroy.
 */
package app.main

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.ActionBarDrawerToggle
import android.view.Gravity
import android.view.View
import app.account.AccountManager
import app.account.StatusViewManager
import app.base.ui.BaseMvpFragment
import app.config2.AppConstants
import app.ecg.live.EcgPlotter
import app.ui.util.AppUtils
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.AppWebSiteActivity
import com.brirotro.cardiacscout.app.history.HistoryActivity
import com.brirotro.cardiacscout.app.pair.PatchInfoActivity
import com.brirotro.cardiacscout.app.settings.SettingsActivity
import com.brirotro.cardiacscout.app.test.TestActivity
import com.brirotro.cardiacscout.contract.MainContract
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.presenter.MainPortraitPresenter
import kotlinx.android.synthetic.main.content_main_portrait.*

class PortraitMainFragment : BaseMvpFragment<MainContract.MainContentPresenter>(), MainContract.MainView, View.OnClickListener {

    // lateinit and set only in initViews, so the ECG calls throw if they run before it.
    private lateinit var liveEcgScreen: EcgPlotter

    companion object {
        fun newInstance(): PortraitMainFragment {
            val mainFragment = PortraitMainFragment()
            mainFragment.arguments = Bundle()
            return mainFragment
        }
    }

    override fun getLayoutId(): Int = R.layout.content_main_portrait

    override fun initData() {
        super.initData()
        // Demo mode hides history and test no matter what the other flags say. For example, with
        // demo off, test mode on and offline on, history is shown and test is hidden.
        if (AppConstants.isDemoModeEnabled()) {
            tvHistory.visibility = View.GONE
            tvTest.visibility = View.GONE
        } else {
            if (AppConstants.isTestModeEnabled()) {
                tvHistory.visibility = View.VISIBLE
            } else {
                tvHistory.visibility = View.GONE
            }

            // The test entry is hidden if either auto-upload or offline mode is on. showGodMode
            // can still reveal it later.
            if (AppConstants.isAutoUploadEnabled() || AppConstants.isOfflineModeEnabled()) {
                tvTest.visibility = View.GONE
            } else {
                tvTest.visibility = View.VISIBLE
            }
        }

        // Organization accounts cannot sign out
        AccountManager.getCurrentAccount(context!!)?.let {
            if (it.loginType == Account.LoginType.Orgranization) {
                tvSignOut.visibility = View.GONE
            } else {
                tvSignOut.visibility = View.VISIBLE
            }
        }
    }

    override fun bindEvents() {
        // Every menu item opens history. Returning false marks the click as not consumed. The menu
        // exists only in test mode, so this listener fires only then.
        toolbar!!.setOnMenuItemClickListener {
            startActivity(HistoryActivity.createIntent(context!!))
            false
        }
        ivClose.setOnClickListener(this)
        tvDevice.setOnClickListener(this)
        tvHistory.setOnClickListener(this)
        tvSetting.setOnClickListener(this)
        tvPrivacy.setOnClickListener(this)
        tvTerms.setOnClickListener(this)
        tvSupport.setOnClickListener(this)
        tvSignOut.setOnClickListener(this)
        llConnection.setOnClickListener(this)
        tvInvert.setOnClickListener(this)
        tvTest.setOnClickListener(this)
    }

    override fun initViews() {
        liveEcgScreen = EcgPlotter(ecgView)
        if (AppConstants.isTestModeEnabled()) {
            toolbar!!.inflateMenu(R.menu.menu_main)
        }

        // The toggle ties the drawer to the toolbar's navigation icon, and syncState sets the icon
        // to match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        updateInvertText()
        StatusViewManager.getInstance(context!!).addView(topView)
        StatusViewManager.getInstance(context!!).updateView(topView)
    }

    override fun setBattery(batteryString: String, batteryDrawable: Int?) {
        tvBattery.text = batteryString
        // A null drawable clears the icons from tvBattery. Otherwise the given resource is drawn
        // on the right.
        if (batteryDrawable == null) {
            AppUtils.clearCompoundDrawables(tvBattery)
        } else {
            AppUtils.setCompoundDrawable(tvBattery, batteryDrawable, AppUtils.rightPosition)
        }
    }

    override fun updateEcg(bufferData: FloatArray, info: IntArray?) {
        liveEcgScreen.pushSamples(bufferData, info)
    }

    override fun setHeartRateText(heartRate: String) {
        tvHeart.text = heartRate
    }

    override fun clearData() {
        liveEcgScreen.clear()

    }

    override fun setStateText(connectionString: String) {
        tvConnection.text = connectionString
    }

    override fun updateHeartRate(heartRate: Int) {
        ivHeart.setFrequency(heartRate)
        ivHeart.start()
    }

    override fun showGodMode() {
        // Overrides the hiding done in initData for the rest of this view's life.
        tvTest.visibility = View.VISIBLE
    }

    override fun showNoSignal() {
        ivHeart.stop()
    }

    private var invert = false

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivClose -> {
                // Closes the drawer that slides in from the start edge, the same side the toggle
                // opens.
                drawerLayout.closeDrawer(Gravity.START)
            }
            R.id.tvDevice -> {
                val intent = Intent(context, PatchInfoActivity::class.java)
                startActivity(intent)
            }
            R.id.tvHistory -> {
                val intent = Intent(context, HistoryActivity::class.java)
                startActivity(intent)
            }
            R.id.tvSetting -> {
                val intent = Intent(context, SettingsActivity::class.java)
                startActivity(intent)
            }
            R.id.tvInvert -> {
                invert = !invert
                ecgView.toggleInverted()
                updateInvertText()
            }
            R.id.tvSupport -> {
                sendSupportEmail()
            }
            R.id.tvPrivacy -> {
                startActivity(AppWebSiteActivity.createIntent(context!!, "https://www.company.example/privacy"))
            }
            R.id.tvTerms -> {
                startActivity(AppWebSiteActivity.createIntent(context!!, "https://www.company.example/terms"))
            }
            R.id.llConnection -> {
                // The connection row has no navigation of its own. The presenter decides what a
                // device tap does, as it does for sign-out below.
                presenter.onDeviceClick()
            }
            R.id.tvSignOut -> {
                presenter.onSignOutClick()
            }
            R.id.tvTest -> {
                startActivity(TestActivity.createIntent(context!!))
            }
        }
    }

    private fun sendSupportEmail() {
        // SENDTO with a mailto URI limits the choice to apps that handle email.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse("mailto:support@company.example")
        intent.putExtra(Intent.EXTRA_SUBJECT, "Multi Vital Monitor Support")

        // If the package info is null, the mail is sent without the app-name and version body.
        val packageInfo: PackageInfo? = AppUtils.getPackageInfo(context!!)
        packageInfo?.let {
            intent.putExtra(Intent.EXTRA_TEXT, "${getString(R.string.app_name)} ${packageInfo.versionName}")
        }

        // startActivity throws when no app can take the intent. The catch turns that into a toast
        // and a logged stack trace instead of a crash.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            showToast(R.string.tutorial_send_email_error)
            e.printStackTrace()
        }
    }

    private fun updateInvertText() {
        if (invert) {
            // The invert string is a format that receives the on or off word, so the label reads
            // as one sentence in either state.
            tvInvert.text = getString(R.string.invert, getString(R.string.invert_on))
        } else {
            tvInvert.text = getString(R.string.invert, getString(R.string.invert_off))
        }
    }

    override fun onDestroyView() {
        // Removes topView while the view still exists, matching the addView in initViews.
        StatusViewManager.getInstance(context!!).removeView(topView)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The plotter is stopped only when the fragment itself is destroyed.
        liveEcgScreen.stop()
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Brings topView up to date only when the fragment is shown again.
        if (!hidden) {
            StatusViewManager.getInstance(context!!).updateView(topView)
        }
    }

    override fun createPresenter(): MainPortraitPresenter = MainPortraitPresenter(this)

    override fun onPause() {
        super.onPause()
        // Drawing pauses in the background and onResume enables it again.
        pauseEcg()
    }

    override fun onResume() {
        super.onResume()
        resumeEcg()
    }

    override fun resumeEcg() {
        liveEcgScreen.enable()
    }

    override fun pauseEcg() {
        liveEcgScreen.disable()
    }

}
