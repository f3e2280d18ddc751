/*
 * Lets a tester change the second value of the AFib start condition at runtime. The EditText shows
 * the value held in the companion object, which outlives any single screen. applyMode pushes a new
 * value both to EventHandler and to the device service, always paired with 10.
 */
package com.brirotro.cardiacscout.app.test

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.brirotro.cardiacscout.R.id as AppIds
import app.device.service.DeviceServiceClient
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.sdk.data.stream.afib.EventHandler

class TestAFIBActivity : BaseActivity(), View.OnClickListener {
    override fun initEvents() {
        findViewById<EditText>(AppIds.etMode).setText(mode.toString())
    }

    override fun initData() {
        findViewById<Button>(AppIds.btMode).setOnClickListener(this)
    }

    override fun initViews() {
    }

    /**
     * Empty or non-digit input is ignored without feedback. Only a digits-only string is parsed,
     * stored in mode and applied.
     */
    fun applyMode() {
        val et = findViewById<EditText>(AppIds.etMode)
        val value = et.text.toString()
        if (TextUtils.isEmpty(value)) {
            return
        }
        if (!TextUtils.isDigitsOnly(value)) {
            return
        }
        mode = value.toInt()
        EventHandler.setStartCondition(10, mode)
        DeviceServiceClient.FACTORY.getInstance(this).setRange(10, mode)

        showText("ok")
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btMode -> {
                applyMode()
            }
        }
    }

    override fun handleExtras(bundle: Bundle) {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_test_afib
    }

    companion object {
        // Second value of the AFib event start condition
        var mode = 5

        fun createIntent(packageContext: Context): Intent {
            return Intent(packageContext, TestAFIBActivity::class.java)
        }
    }

}
