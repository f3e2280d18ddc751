/*
 * Shows a charging step with one Continue button, and the launching intent carries a newRegister
 * flag that decides where Continue leads. Outside a new registration it opens the main screen,
 * clearing activities above it. In both cases it then closes itself.
 */
package com.brirotro.cardiacscout.app.pair

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.presenter.MainPresenter

class ChargingPatchActivity : BaseActivity(), View.OnClickListener {

    /**
     * Read from the launching intent's extras, and false when the extra is absent.
     */
    private var newRegister: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.activity_charging_patch
    }

    override fun initViews() {
    }

    override fun initData() {
        findViewById<Button>(R.id.btnContinue).setOnClickListener(this)
    }

    override fun initEvents() {
    }

    override fun handleExtras(bundle: Bundle) {
        newRegister = bundle.getBoolean("newRegister", false)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnContinue -> {
                // During a new registration no new screen is started, and only finish2 runs.
                if (!newRegister) {
                    startActivity(MainPresenter.newIntent(this).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) })
                }
                finish2()
            }
        }
    }

    companion object Launcher {
        fun newIntent(context: Context, newRegister: Boolean): Intent {
            return Intent(context, ChargingPatchActivity::class.java).apply {
                // This extra key must match the one read in handleExtras.
                putExtra("newRegister", newRegister)
            }
        }
    }
}
