/*
 * Opens a test screen that only inflates activity_test_on_off; every BaseActivity hook is left
 * empty, so no listeners or data are attached here, and createIntent launches it without extras.
 */
package com.brirotro.cardiacscout.app.test

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R

class TestOnOffActivity : BaseActivity() {

    override fun getLayoutId(): Int=R.layout.activity_test_on_off

    override fun initEvents() {

    }

    override fun initData() {

    }

    override fun initViews() {

    }

    override fun handleExtras(bundle: Bundle) {

    }

    companion object {
        fun createIntent(packageContext: Context): Intent {
            return Intent(packageContext, TestOnOffActivity::class.java)
        }
    }
}
