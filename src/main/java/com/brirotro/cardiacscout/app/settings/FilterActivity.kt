/*
 * Edits three list filters stored as booleans in the default shared preferences. initData loads
 * the switches, with atrial fibrillation and pause on and starred off when nothing is stored.
 * onDestroy writes all three back, so changes persist only when the screen is destroyed. Each
 * switch change relabels that switch as on or off.
 */
package com.brirotro.cardiacscout.app.settings

import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.CompoundButton

import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R

import kotlinx.android.synthetic.main.activity_filter.*

class FilterActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {

    // Any other reader of these filters must use the same keys and defaults to agree with this
    // screen.
    companion object {
        const val STARRED_KEY = "filterStarred"
        const val PAUSE_KEY = "filterPause"
        const val AIFIB_KEY = "filterAifib"
    }

    private fun saveFilters() {
        // apply writes asynchronously, so the values are in memory at once but may reach disk
        // later.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean(AIFIB_KEY, sAtrialFibrillation.isChecked)
                .putBoolean(STARRED_KEY, sStarred.isChecked)
                .putBoolean(PAUSE_KEY, sPause.isChecked)
                .apply()
    }

    override fun initData() {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)

        sAtrialFibrillation.isChecked = sp.getBoolean(AIFIB_KEY, true)
        sStarred.isChecked = sp.getBoolean(STARRED_KEY, false)
        sPause.isChecked = sp.getBoolean(PAUSE_KEY, true)
    }

    override fun initEvents() {
        sAtrialFibrillation.setOnCheckedChangeListener(this)
        sStarred.setOnCheckedChangeListener(this)
        sPause.setOnCheckedChangeListener(this)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        buttonView?.setText(if (isChecked) R.string.on else R.string.off)
    }

    override fun onDestroy() {
        saveFilters()
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_filter
    }

    override fun handleExtras(bundle: Bundle) {

    }

    override fun initViews() {

    }
}
