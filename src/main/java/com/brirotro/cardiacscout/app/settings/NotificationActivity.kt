/*
 * Lets the user turn three notification switches on or off and stores each setting in the default
 * shared preferences under the companion keys. Every change is also pushed to the device service
 * client. initEvents loads the stored values into the switches, with mute off by default and the
 * other two on, and initData then attaches this activity as their shared listener.
 * onCheckedChanged tells the switches apart by reference and maps each one to its own preference
 * key and service setter.
 */
package com.brirotro.cardiacscout.app.settings

import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.CompoundButton
import app.device.service.DeviceServiceClient
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import kotlinx.android.synthetic.main.activity_notification.*

class NotificationActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {

    override fun getLayoutId(): Int {
        return R.layout.activity_notification
    }


    override fun handleExtras(bundle: Bundle) {

    }

    override fun initEvents() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val mute = preferences.getBoolean(MUTE_KEY, false)
        val lowBattery = preferences.getBoolean(LOW_BATTERY_KEY, true)
        val disconnection = preferences.getBoolean(DISCONNECTION_KEY, true)
        // If the listener were already attached, each isChecked change here would run
        // onCheckedChanged, which would write the value straight back and send it to the service
        // again.
        sMute.isChecked = mute
        sLowBattery.isChecked = lowBattery
        sDisconnection.isChecked = disconnection
    }

    override fun initViews() {

    }

    override fun initData() {
        sMute.setOnCheckedChangeListener(this)
        sLowBattery.setOnCheckedChangeListener(this)
        sDisconnection.setOnCheckedChangeListener(this)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // A null buttonView skips the label and matches no branch, so nothing is saved or sent.
        buttonView?.setText(if (isChecked) com.brirotro.cardiacscout.R.string.on else com.brirotro.cardiacscout.R.string.off)
        // Each branch saves the new value with apply, which updates memory at once and writes to
        // disk in the background. It then passes the value on: mute to setScanning, low battery to
        // setConnected and disconnection to setAutoConnect.
        if (buttonView == sMute) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(MUTE_KEY, isChecked).apply()
            DeviceServiceClient.FACTORY[this].setScanning(isChecked)
        } else if (buttonView == sLowBattery) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(LOW_BATTERY_KEY, isChecked).apply()
            DeviceServiceClient.FACTORY[this].setConnected(isChecked)
        } else if (buttonView == sDisconnection) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(DISCONNECTION_KEY, isChecked).apply()
            DeviceServiceClient.FACTORY[this].setAutoConnect(isChecked)
        }
    }

    companion object {
        /**
         * Keys for the stored switch values; they are public constants, so any code that reads the
         * same default preferences can use them.
         */
        const val MUTE_KEY = "notificationMute"
        const val LOW_BATTERY_KEY = "notificationLowBattery"
        const val DISCONNECTION_KEY = "notificationDisconnection"
    }

}
