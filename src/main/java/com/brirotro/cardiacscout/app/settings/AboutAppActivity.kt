/*
 * Shows the static activity_about_patch layout; every setup hook is empty, so the screen loads no
 * data, extras or listeners.
 */
package com.brirotro.cardiacscout.app.settings

import android.os.Bundle

import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R

class AboutAppActivity : BaseActivity() {

    override fun handleExtras(bundle: Bundle) {
    }

    override fun initData() {
    }

    override fun initEvents() {
    }

    override fun initViews() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_about_patch
    }
}
