/*
 * Lets the user pick a date range and delete cached data within it, with the presenter owning the
 * dates and the deletion. Taps on the from and to fields ask the presenter to pick a date. The
 * presenter sends the display text back through showFromDate and showToDate, and the delete button
 * asks it to confirm the chosen range.
 */
package com.brirotro.cardiacscout.app.settings

import android.os.Bundle
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.DeleteCacheContract
import com.brirotro.cardiacscout.presenter.DeleteCachePresenter

import kotlinx.android.synthetic.main.activity_delete_cache.*

class DeleteCacheActivity :
        MVPBaseActivity<DeleteCacheContract.Presenter>(),
        DeleteCacheContract.DeleteCacheView {

    override fun initEvents() {
        super.initEvents()
        tvFrom.setOnClickListener { presenter.pickStartDate() }
        tvTo.setOnClickListener { presenter.pickEndDate() }
        btnDelete.setOnClickListener { presenter.confirmRange() }
    }

    override fun initViews() {
    }

    override fun initData() {
    }

    override fun handleExtras(extras: Bundle) {
    }

    override fun showFromDate(value: String) {
        tvFrom.text = value
    }

    override fun showToDate(value: String) {
        tvTo.text = value
    }

    override fun createPresenter(): DeleteCachePresenter {
        return DeleteCachePresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_delete_cache
    }
}
