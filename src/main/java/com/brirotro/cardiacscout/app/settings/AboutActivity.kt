package com.brirotro.cardiacscout.app.settings

import a.b.x.k.v

import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.AboutContract
import app.event.type.AboutItem
import com.brirotro.cardiacscout.presenter.AboutPresenter

import d.a.b.f.b_2
import d.a.b.h.h_2

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager
import eu.davidea.flexibleadapter.items.IFlexible

import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity :
        MVPBaseActivity<AboutContract.Presenter>(),
        AboutContract.AboutView {

    lateinit var adapter: FlexibleAdapter<IFlexible<*>>

    override fun initEvents() {
    }

    override fun initViews() {
        val llm = SmoothScrollLinearLayoutManager(this)
        rv.layoutManager = llm
        rv.setHasFixedSize(true)
        rv.itemAnimator = v()
        rv.a(b_2(this).a())

        // The presenter is passed as the adapter's listener, so item events go to it, not to this
        // activity.
        adapter = FlexibleAdapter(ArrayList(), presenter)

        rv.adapter = adapter
    }

    override fun showError(item: AboutItem) {
        // Throws ClassCastException if the item is not an h_2.
        adapter.a(item as h_2?)
    }

    override fun showStatus(position: Int) {
        adapter.d(position)
    }

    override fun createPresenter(): AboutPresenter {
        return AboutPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_about
    }
}
