/*
 * Asks whether the user has a patch, with buttons for yes, skip and buying one. Yes opens pair
 * preparation and carries the newRegister flag, buy opens a website page, and skip opens the main
 * screen with CLEAR_TOP. When newRegister is true, the back arrow is hidden and closing is
 * blocked, so the user can only leave through the buttons.
 */
package com.brirotro.cardiacscout.app.pair

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.AppWebSiteActivity
import com.brirotro.cardiacscout.presenter.MainPresenter
import com.brirotro.cardiacscout.presenter.PairPreparePresenter

class PatchActivity : BaseActivity(), View.OnClickListener {
    override fun getLayoutId(): Int = R.layout.activity_patch

    private var newRegister = false
    override fun initViews() {
        // Hides the back arrow while newRegister is true, matching the blocked back key below.
        toolbar!!.setShowBack(!newRegister)
    }


    private fun openWebsite() {
        startActivity(AppWebSiteActivity.createIntent(this, "https://www.shop.example"))
    }

    override fun initEvents() {}

    override fun initData() {
        findViewById<Button>(R.id.btnYes).setOnClickListener(this)
        findViewById<Button>(R.id.btnSkip).setOnClickListener(this)
        findViewById<TextView>(R.id.tvBuy).setOnClickListener(this)

    }

    override fun handleExtras(bundle: Bundle) {
        newRegister = bundle.getBoolean("newRegister", false)
    }

    /**
     * During a new registration, neither finish2 nor the back key closes this page. Only the
     * buttons move the user on.
     */
    override fun finish2() {
        if (!newRegister) super.finish2()
    }

    override fun onBackPressed() {
        if (!newRegister) super.onBackPressed()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // No branch closes this page, and newRegister is forwarded to pair preparation.
            R.id.btnYes -> startActivity(PairPreparePresenter.createIntent(this, newRegister))
            R.id.tvBuy -> openWebsite()
            R.id.btnSkip -> startActivity(MainPresenter.newIntent(this).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) })
        }
    }

    companion object Launcher {
        fun newIntent(context: Context, newRegister: Boolean): Intent {
            return Intent(context, PatchActivity::class.java).apply {
                // This extra key must match the one read in handleExtras.
                putExtra("newRegister", newRegister)
            }
        }
    }
}
