/*
 * Pairing intro screen whose two buttons only forward to the PairPreparePresenter: Start pairing
 * asks it to open scanning, and Skip asks it to open the main page.
 */
package com.brirotro.cardiacscout.app.pair

import android.view.View
import android.widget.Button
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.DeviceContract
import com.brirotro.cardiacscout.presenter.PairPreparePresenter

class PairPrepareActivity : MVPBaseActivity<DeviceContract.PairPreparePresenter>(), View.OnClickListener, DeviceContract.PairPrepareView {
    /**
     * The presenter is built with this activity as its PairPrepareView, so it can call back into
     * the screen.
     */
    override fun createPresenter(): PairPreparePresenter = PairPreparePresenter(this)
    override fun getLayoutId(): Int = R.layout.activity_pairing

    override fun initViews() {
    }

    override fun initData() {
        findViewById<Button>(R.id.btnStartPairing).setOnClickListener(this)
        findViewById<Button>(R.id.btnSkip).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSkip -> presenter.openMainPage()
            R.id.btnStartPairing -> presenter.openScanning()
        }
    }

}
