/*
 * Shows the live ECG trace and heart rate in landscape, drawing samples the presenter pushes
 * through the MainView methods into an EcgPlotter built around ecgView. The plotter is enabled in
 * onResume, disabled in onPause and stopped in onDestroy. topView is registered with the shared
 * StatusViewManager while the view exists and is refreshed whenever the fragment is shown again.
 * The invert label follows a local flag that flips in the same click that inverts ecgView.
 * Battery, connection text and showGodMode do nothing in this layout.
 */
package app.main

import android.os.Bundle
import android.view.View
import app.account.StatusViewManager
import app.base.ui.BaseMvpFragment
import app.ecg.live.EcgPlotter
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.MainContract
import com.brirotro.cardiacscout.presenter.MainLandscapePresenter
import kotlinx.android.synthetic.main.content_main_landscape.*

class LandscapeMainFragment : BaseMvpFragment<MainContract.MainContentPresenter>(), MainContract.MainView, View.OnClickListener {

    // lateinit and assigned only in initViews, so updateEcg, clearData, enable, disable and stop
    // throw UninitializedPropertyAccessException if they run before it.
    private lateinit var liveEcgScreen: EcgPlotter

    companion object {
        fun newInstance(): LandscapeMainFragment {
            val mainFragment = LandscapeMainFragment()
            // An empty Bundle is attached so arguments is never null for this fragment.
            mainFragment.arguments = Bundle()
            return mainFragment
        }
    }

    override fun getLayoutId(): Int = R.layout.content_main_landscape

    override fun bindEvents() {
        tvInvert.setOnClickListener(this)
    }

    override fun initViews() {
        liveEcgScreen = EcgPlotter(ecgView)
        // Sets the label for the starting state, where invert is false, so it reads as off.
        updateInvertText()
        // topView is registered with the shared manager and refreshed at once so it shows current
        // status. onDestroyView removes it again.
        StatusViewManager.getInstance(context!!).addView(topView)
        StatusViewManager.getInstance(context!!).updateView(topView)
    }

    // This layout has no battery view, so the presenter's battery updates are dropped here.
    override fun setBattery(batteryString: String, batteryDrawable: Int?) { }

    override fun updateEcg(bufferData: FloatArray, info: IntArray?) {
        liveEcgScreen.pushSamples(bufferData, info)
    }

    override fun setHeartRateText(heartRate: String) {
        tvHeart.text = heartRate
    }

    override fun clearData() {
        liveEcgScreen.clear()
    }

    override fun setStateText(connectionString: String) {}

    override fun updateHeartRate(heartRate: Int) {
        // The heart icon takes the new rate first and is then started, and it runs until
        // showNoSignal stops it.
        ivHeart.setFrequency(heartRate)
        ivHeart.start()
    }

    override fun showNoSignal() {
        ivHeart.stop()
    }

    // Tracks only what the label shows. ecgView holds its own inverted state, and both change in
    // the same click, so they stay in step only while nothing else calls toggleInverted.
    private var invert = false

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvInvert -> {
                invert = !invert
                ecgView.toggleInverted()
                updateInvertText()
            }
        }
    }

    private fun updateInvertText() {
        if (invert) {
            tvInvert.text = getString(R.string.invert, getString(R.string.invert_on))
        } else {
            tvInvert.text = getString(R.string.invert, getString(R.string.invert_off))
        }
    }

    override fun onDestroyView() {
        // Removal comes before super.onDestroyView, which mirrors the addView in initViews and
        // keeps the manager from holding a view of a destroyed layout.
        StatusViewManager.getInstance(context!!).removeView(topView)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The plotter is stopped when the fragment is destroyed, not when its view is, so it
        // outlives view recreation.
        liveEcgScreen.stop()
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Refreshes only when the fragment becomes visible. Hiding it leaves topView untouched.
        if (!hidden) {
            StatusViewManager.getInstance(context!!).updateView(topView)
        }
    }

    override fun createPresenter(): MainLandscapePresenter = MainLandscapePresenter(this)

    override fun onPause() {
        super.onPause()
        // Drawing pauses while the fragment is not in the foreground, and onResume turns it back
        // on.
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

    override fun showGodMode() {}
}
