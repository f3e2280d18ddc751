/*
 * Shows a list of about entries that the presenter builds and updates. The presenter pushes rows
 * with addAboutItem and asks for redraws with refreshItem after changing a row in place. It also
 * serves as the adapter's listener object.
 */
package com.brirotro.cardiacscout.app.settings

import androidx.recyclerview.widget.DefaultItemAnimator

import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.AboutContract
import app.event.type.AboutItem
import com.brirotro.cardiacscout.presenter.AboutPresenter

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager
import eu.davidea.flexibleadapter.items.IFlexible

import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity :
        MVPBaseActivity<AboutContract.Presenter>(),
        AboutContract.AboutView {

    lateinit var adapter: FlexibleAdapter<IFlexible<*>>

    override fun initEvents() {
        super.initEvents()
    }

    override fun initData() {
    }

    override fun initViews() {
        val llm = SmoothScrollLinearLayoutManager(this)
        rv.layoutManager = llm
        rv.setHasFixedSize(true)
        rv.itemAnimator = DefaultItemAnimator()
        rv.addItemDecoration(FlexibleItemDecoration(this).withDefaultDivider())

        // The presenter is read here, so it must already exist when initViews runs.
        adapter = FlexibleAdapter(ArrayList(), presenter)

        rv.adapter = adapter
    }

    override fun addAboutItem(item: AboutItem) {
        adapter.addItem(item)
    }

    override fun refreshItem(position: Int) {
        // Only rebinds the row at that position; the item itself is not replaced.
        adapter.notifyItemChanged(position)
    }

    override fun createPresenter(): AboutPresenter {
        return AboutPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_about
    }
}
