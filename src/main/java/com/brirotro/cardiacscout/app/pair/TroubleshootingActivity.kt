/*
 * Shows a fixed list of troubleshooting tips and offers three ways out: rescanning, emailing
 * support, or skipping to the main screen. The newRegister flag comes in through createIntent and
 * is read in handleExtras. It decides both what rescan passes on and how skip launches the main
 * screen. Tips come from a string array resource and are added one per row in array order.
 */
package com.brirotro.cardiacscout.app.pair

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import app.event.type.TroubleshootingItem
import com.brirotro.cardiacscout.presenter.MainPresenter
import com.brirotro.cardiacscout.presenter.ScanningPresenter
import app.ui.util.AppUtils

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager
import eu.davidea.flexibleadapter.items.IFlexible

import kotlinx.android.synthetic.main.activity_troubleshooting.*

class TroubleshootingActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * The extra key must match the one read in handleExtras, where the flag defaults to false
         * when absent.
         */
        fun createIntent(context: Context, newRegister: Boolean) =
                Intent(context, TroubleshootingActivity::class.java).apply {
                    putExtra("newRegister", newRegister)
                }
    }

    lateinit var adapter: FlexibleAdapter<IFlexible<*>>

    var newRegister: Boolean = false

    private fun sendSupportEmail() {
        // ACTION_SENDTO with a mailto URI limits handlers to email apps. The subject is fixed, and
        // the body carries the app name and version when package info is available.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse("mailto:support@vendor.example")
        intent.putExtra(Intent.EXTRA_SUBJECT, "Multi Vital Monitor Support")
        AppUtils.getPackageInfo(this)?.let {
            intent.putExtra(Intent.EXTRA_TEXT, "${getString(R.string.app_name)} ${it.versionName}")
        }

        // If no activity can handle the intent, startActivity throws, so the failure becomes a
        // toast instead of a crash.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            showToast(R.string.tutorial_send_email_error)
            e.printStackTrace()
        }
    }

    override fun initViews() {
        val llm = SmoothScrollLinearLayoutManager(this)
        rv.layoutManager = llm
        adapter = FlexibleAdapter(ArrayList(), this)
        rv.adapter = adapter
    }

    override fun initData() {
        val tips = resources.getStringArray(R.array.array_troubleshooting)

        for (tip in tips) {
            adapter.addItem(TroubleshootingItem(tip))
        }
    }

    override fun handleExtras(bundle: Bundle) {
        newRegister = bundle.getBoolean("newRegister", false)
    }

    override fun initEvents() {
        btnRescan.setOnClickListener(this)
        btnContact.setOnClickListener(this)
        tvSkip.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnRescan -> {
                // The scanning screen gets the same newRegister value, and this screen closes so
                // that back does not return to it.
                startActivity(ScanningPresenter.createIntent(this, newRegister))
                finish2()
            }

            R.id.btnContact -> sendSupportEmail()

            // CLEAR_TOP closes any activities above an existing main screen in this task instead
            // of stacking a new one; after a new registration the task is cleared instead.
            R.id.tvSkip -> {
                if (newRegister) {
                    MainPresenter.newIntent(this).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(this)
                    }
                } else {
                    MainPresenter.newIntent(this).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(this)
                    }
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_troubleshooting
}
