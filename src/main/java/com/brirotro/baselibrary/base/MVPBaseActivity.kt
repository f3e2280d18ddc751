package com.brirotro.baselibrary.base

import android.content.Intent
import android.os.Bundle
import android.support.annotation.CallSuper
import com.brirotro.baselibrary.listener.IMVPBasePresenter

abstract class MVPBaseActivity<P : IMVPBasePresenter> : BaseActivity() {
    lateinit var mPresenter: P
    val presenter: P get() = mPresenter

    abstract fun createPresenter(): P

    @CallSuper
    override fun initEvents() {
        // Subclasses must call super so the presenter's finishPage runs during page setup.
        mPresenter.finishPage()
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate, which calls handleExtras and initEvents; both read
        // mPresenter, and lateinit would throw.
        mPresenter = createPresenter()
        super.onCreate(savedInstanceState)
        // Registered after page setup in super.onCreate, so lifecycle callbacks reach the
        // presenter only after that.
        lifecycle.addObserver(mPresenter)
    }

    @CallSuper
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The presenter sees results before the base class handles them.
        mPresenter.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    @CallSuper
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        mPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @CallSuper
    override fun handleExtras(bundle: Bundle) {
        mPresenter.restoreArguments(bundle)
    }

}
