package com.brirotro.baselibrary.base

import android.content.Intent
import android.os.Bundle
import android.support.annotation.CallSuper
import com.brirotro.baselibrary.listener.IMVPBasePresenter

abstract class MVPBaseActivity<P : IMVPBasePresenter> : BaseActivity() {
    lateinit var presenter: P

    abstract fun createPresenter(): P

    @CallSuper
    override fun initEvents() {
        // Subclasses must call super so the presenter's initData runs during page setup.
        presenter.initData()
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate, which calls handleExtras and initEvents; both read
        // presenter, and lateinit would throw.
        presenter = createPresenter()
        super.onCreate(savedInstanceState)
        // Registered after page setup in super.onCreate, so lifecycle callbacks reach the
        // presenter only after that.
        lifecycle.addObserver(presenter)
    }

    @CallSuper
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The presenter sees results before the base class handles them.
        presenter.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    @CallSuper
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @CallSuper
    override fun handleExtras(bundle: Bundle) {
        presenter.restoreArguments(bundle)
    }

}
