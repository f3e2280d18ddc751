/*
 * Sign-in entry screen with two buttons that each open a different screen. The activity handles
 * its own clicks: initData attaches it to both buttons, and onClick routes by view id.
 */
package com.brirotro.cardiacscout.app.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), View.OnClickListener {

    override fun initData() {
        btnSignIn.setOnClickListener(this)
        btnCreateAccount.setOnClickListener(this)
    }

    override fun initEvents() {

    }

    override fun initViews() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun handleExtras(bundle: Bundle) {
    }

    // Sign-in opens SignInActivity; account creation opens TermsConditionsActivity first. Any
    // other id does nothing.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSignIn -> {
                startActivity(Intent(this, SignInActivity::class.java))
            }
            R.id.btnCreateAccount -> {
                startActivity(Intent(this, TermsConditionsActivity::class.java))
            }
        }
    }
}
