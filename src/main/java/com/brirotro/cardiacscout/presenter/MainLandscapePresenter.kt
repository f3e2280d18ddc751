/*
 * Drives the landscape main screen from device callbacks inherited from DevicePresenter. ECG
 * samples and valid heart rates go to the view, and the readouts reset to "--" while connecting,
 * on a connection-state change, or when the leads are off. Each override that calls super lets
 * DevicePresenter run first and updates the view afterwards. Sign-out and device clicks do nothing
 * here.
 */
package com.brirotro.cardiacscout.presenter

import app.base.ui.BaseFragment
import app.config2.AppConstants
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.MainContract
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.HealthData
import org.greenrobot.eventbus.EventBus

class MainLandscapePresenter(fragment: BaseFragment) :
    DevicePresenter<MainContract.MainView>(fragment), MainContract.MainContentPresenter {

    override fun onHealthData(healthData: HealthData) {
        val ecg = healthData.ecg
        if (ecg != null) {
            view.updateEcg(ecg, healthData.rwl)
        }

        val hr = healthData.hr
        hr?.run {
            val hrValue = toInt()
            // hr is converted with toInt first, and it is shown only when filterValidCount returns
            // non-null, so an out-of-range value leaves the last reading on screen.
            if (AppConstants.filterValidCount(hrValue) != null) {
                view.setHeartRateText(hrValue.toString())
                view.updateHeartRate(hrValue)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // EventBus throws if the same subscriber registers twice, so the check guards repeated
        // onCreate calls.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onSignOutClick() {

    }

    override fun onDeviceClick() {

    }

    override fun onConnecting() {
        super.onConnecting()
        view.setStateText(context.getString(R.string.device_connectin_state_connecting))
        view.setHeartRateText("--")
        view.setBattery("--", null)
    }

    /**
     * Battery is not shown on this screen; only the lead-off state clears the trace and heart
     * rate.
     */
    override fun onDeviceUpdated(model: DeviceModel?) {
        if (model != null) {
            if (!model.leadOn) {
                view.clearData()
                view.setHeartRateText("--")
                view.showNoSignal()
            }
        }
    }

    override fun onDeviceConnected(device: DeviceModel) {
        super.onDeviceConnected(device)
        view.setStateText(context.getString(R.string.main_device_battery))
    }

    override fun onConnectStateChanged(goHistory: Boolean) {
        super.onConnectStateChanged(goHistory)

        view.clearData()
        view.setStateText(context.getString(R.string.device_connectin_state_disconnected))
        view.setHeartRateText("--")
        view.setBattery("--", null)
        view.showNoSignal()
    }
}
