/*
 * Shown when a scan finds no device: it lists troubleshooting tips from a string array and offers
 * rescan, troubleshooting and skip. The newRegister flag read from the launching intent is passed
 * on to the scanning and troubleshooting screens, which replace this one. Skip opens the main
 * screen with CLEAR_TOP and leaves this activity open.
 */
package com.brirotro.cardiacscout.app.pair

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.Button
import app.event.type.TroubleshootingItem
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.presenter.MainPresenter
import com.brirotro.cardiacscout.presenter.ScanningPresenter
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager

class DeviceNotFoundActivity : BaseActivity(), View.OnClickListener {
    /**
     * Created in initViews, and initEvents adds to it, so initViews must run first or the lateinit
     * access throws.
     */
    private lateinit var adapter: FlexibleAdapter<IFlexible<*>>
    private var newRegister = false
    override fun getLayoutId(): Int = R.layout.activity_device_not_found

    override fun initData() {
        findViewById<Button>(R.id.btnTroubleshoot).setOnClickListener(this)
        findViewById<Button>(R.id.btnRescan).setOnClickListener(this)
        findViewById<Button>(R.id.btSkip).setOnClickListener(this)
    }

    override fun handleExtras(bundle: Bundle) {
        newRegister = bundle.getBoolean("newRegister", false)
    }

    override fun initViews() {
        findViewById<RecyclerView>(R.id.rv).layoutManager = SmoothScrollLinearLayoutManager(this)
        // Starts empty, and the tip rows are added one by one in initEvents.
        adapter = FlexibleAdapter(ArrayList(), this)
        findViewById<RecyclerView>(R.id.rv).adapter = adapter
    }

    override fun initEvents() {
        val array = resources.getStringArray(R.array.array_device_not_found)
        // One TroubleshootingItem per array entry, in array order; an empty array leaves the list
        // empty.
        array.forEach { adapter.addItem(TroubleshootingItem(it)) }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnRescan -> {
                startActivity(ScanningPresenter.createIntent(this, newRegister))
                finish2()
            }
            R.id.btnTroubleshoot -> {
                startActivity(TroubleshootingActivity.createIntent(this, newRegister))
                finish2()
            }
            // Unlike the other two buttons, this branch does not call finish2.
            R.id.btSkip -> {
                startActivity(MainPresenter.newIntent(this).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                })
            }
        }
    }

    companion object Launcher {
        fun newIntent(context: Context, newRegister: Boolean): Intent {
            return Intent(context, DeviceNotFoundActivity::class.java).apply {
                putExtra("newRegister", newRegister)
            }
        }
    }
}
