/*
 * Drives the portrait main screen. It has the same ECG and heart-rate handling as the landscape
 * presenter, plus a battery icon, device-page navigation, a sign-out dialog and a GodModeEvent
 * subscriber. onCreate registers on the default EventBus, which onEventEnterGodMode needs in order
 * to be called. Connecting, a connection-state change and onMessageReceived reset the readouts to
 * "--", and lead-off clears the trace.
 */
package com.brirotro.cardiacscout.presenter

import android.support.v7.app.AlertDialog
import android.content.Intent
import app.base.ui.BaseFragment
import app.account.AccountManager
import app.config2.AppConstants
import app.database.SyncDataSource
import app.device.manager.BaseDeviceManager
import app.device.manager.ConnectionState
import app.model.BlankMarker as GodModeEvent
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.pair.PairPrepareActivity
import com.brirotro.cardiacscout.app.pair.PatchInfoActivity
import com.brirotro.cardiacscout.contract.MainContract
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.HealthData
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainPortraitPresenter(fragment: BaseFragment) :
    DevicePresenter<MainContract.MainView>(fragment), MainContract.MainContentPresenter {

    override fun onHealthData(healthData: HealthData) {
        val ecg = healthData.ecg
        if (ecg != null) {
            view.updateEcg(ecg, healthData.rwl)
        }

        val hr = healthData.hr
        hr?.run {
            val hrValue = toInt()
            // hr is converted with toInt, and it is shown only when filterValidCount returns
            // non-null.
            if (AppConstants.filterValidCount(hrValue) != null) {
                view.setHeartRateText(hrValue.toString())
                view.updateHeartRate(hrValue)
            }
        }
    }


    override fun onCreate() {
        super.onCreate()

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * It is delivered on the main thread, so the view can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventEnterGodMode(event: GodModeEvent) {
        view.showGodMode()
    }

    override fun onSignOutClick() {
        showSignOutDialog()
    }

    override fun onDeviceClick() {
        // UnConnect opens pairing, while Connected and every other state open PatchInfoActivity.
        when (BaseDeviceManager.getConnectState()) {
            ConnectionState.UnConnect -> {
                val intent = Intent(context, PairPrepareActivity::class.java)
                view.startActivity(intent)
            }
            ConnectionState.Connected -> {
                val intent = Intent(context, PatchInfoActivity::class.java)
                view.startActivity(intent)
            }
            else -> {
                val intent = Intent(context, PatchInfoActivity::class.java)
                view.startActivity(intent)
            }
        }
    }

    override fun onConnecting() {
        super.onConnecting()
        view.setStateText(context.getString(R.string.device_connectin_state_connecting))
        view.setHeartRateText("--")
        view.setBattery("--", null)
    }

    override fun onConnectStateChanged(goHistory: Boolean) {
        super.onConnectStateChanged(goHistory)

        view.clearData()
        view.setStateText(context.getString(R.string.main_disconnected_device))
        view.setHeartRateText("--")
        view.setBattery("--", null)
        view.showNoSignal()
    }

    override fun onDeviceConnected(device: DeviceModel) {
        super.onDeviceConnected(device)
        view.setStateText(context.getString(R.string.main_device_battery))
    }

    /**
     * code is not read, and super is not called. Any message resets the screen the same way
     * onConnectStateChanged does.
     */
    override fun onMessageReceived(code: Int) {
        view.clearData()
        view.setStateText(context.getString(R.string.main_disconnected_device))
        view.setHeartRateText("--")
        view.setBattery("--", null)
        view.showNoSignal()
    }

    override fun onDeviceUpdated(model: DeviceModel?) {
        if (model != null) {
            // A null battery info or percent leaves the battery display unchanged. The bands are
            // tens: 85 gives icon_80batt with "85%", 100 or more uses icon_100batt, and anything
            // below 10, negatives included, uses icon_0batt.
            model.batteryInfo?.percent?.run {
                val battIcon: Int
                if (this >= 100) {
                    battIcon = R.mipmap.icon_100batt
                    view.setBattery("${this}%", battIcon)
                } else if (this >= 90) {
                    battIcon = R.mipmap.icon_90batt
                    view.setBattery("${this}%", battIcon)
                } else if (this >= 80) {
                    battIcon = R.mipmap.icon_80batt
                    view.setBattery("${this}%", battIcon)
                } else if (this >= 70) {
                    battIcon = R.mipmap.icon_70batt
                    view.setBattery("${this}%", battIcon)
                } else if (this >= 60) {
                    battIcon = R.mipmap.icon_60batt
                    view.setBattery("${this}%", battIcon)
                } else if (this >= 50) {
                    battIcon = R.mipmap.icon_50batt
                    view.setBattery("${this}%", battIcon)
                } else if (this >= 40) {
                    battIcon = R.mipmap.icon_40batt
                    view.setBattery("${this}%", battIcon)
                } else if (this >= 30) {
                    battIcon = R.mipmap.icon_30batt
                    view.setBattery("${this}%", battIcon)
                } else if (this >= 20) {
                    battIcon = R.mipmap.icon_20batt
                    view.setBattery("${this}%", battIcon)
                } else if (this >= 10) {
                    battIcon = R.mipmap.icon_10batt
                    view.setBattery("${this}%", battIcon)
                } else {
                    battIcon = R.mipmap.icon_0batt
                    view.setBattery("${this}%", battIcon)
                }
            }

            // This runs after the battery update, so with the leads off the battery stays shown
            // while the trace and heart rate clear.
            if (!model.leadOn) {
                view.clearData()
                view.setHeartRateText("--")
                view.showNoSignal()
            }
        }
    }

    /**
     * The account is read for the server sign-out before the local logout runs; if there is no
     * current account, the !! throws.
     */
    private fun showSignOutDialog() {
        // A null listener on the negative button still dismisses the dialog, as AlertDialog
        // buttons do by default.
        AlertDialog.Builder(context)
            .setMessage(R.string.sign_out_message)
            .setPositiveButton(
                R.string.sign_out_sign_out
            ) { dialog, which ->
                SyncDataSource.getInstance(context).refreshAccount(
                    lifecycleOwner, AccountManager.getCurrentAccount(context)!!, null
                )
                // logout runs as soon as refreshAccount returns, without waiting on any result
                // from it.
                AccountManager.getInstance(context).logout()
            }
            .setNegativeButton(R.string.sign_out_cancel, null)
            .show()

    }
}
