/*
 * Sign-in screen whose controls and input rules switch on AppConstants.isChineseLanguage: the
 * Chinese-language path takes a mobile number of up to 11 characters and offers register and phone
 * password reset, and the other path takes an email address of up to 60 characters and offers
 * remember-me and the other reset link. Tapping sign in, or pressing Done on the password field,
 * passes the trimmed account, trimmed password, login type and remember flag to SignInPresenter.
 * Results come back through the SignInView methods below.
 */
package com.brirotro.cardiacscout.app.login

import android.content.Intent
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.config2.AppConstants
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.SignInContract
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.presenter.ForgotPasswordPresenter
import com.brirotro.cardiacscout.presenter.SignInPresenter
import kotlinx.android.synthetic.main.activity_sign_in.*

class SignInActivity : MVPBaseActivity<SignInContract.Presenter>(), SignInContract.SignInView, View.OnClickListener {
    // Visibility and enabled state are set together, so hidden controls cannot be activated
    // either; the two branches mirror each other, so a control added to one branch needs its
    // opposite setting in the other.
    override fun initEvents() {
        super.initEvents()
        if (AppConstants.isChineseLanguage(this)) {
            tvRegister.visibility = View.VISIBLE
            tvForgotPasswordPhone.visibility = View.VISIBLE
            cbRemember.visibility = View.GONE
            tvForgotPassword.visibility = View.GONE

            tvRegister.isEnabled = true
            tvForgotPasswordPhone.isEnabled = true
            cbRemember.isEnabled = false
            tvForgotPassword.isEnabled = false
        } else {
            tvRegister.visibility = View.GONE
            tvForgotPasswordPhone.visibility = View.GONE
            cbRemember.visibility = View.VISIBLE
            tvForgotPassword.visibility = View.VISIBLE

            tvRegister.isEnabled = false
            tvForgotPasswordPhone.isEnabled = false
            cbRemember.isEnabled = true
            tvForgotPassword.isEnabled = true
        }
    }

    override fun initData() {
        tvForgotPassword.setOnClickListener(this)
        tvForgotPasswordPhone.setOnClickListener(this)
        btnSignIn.setOnClickListener(this)
        tvRegister.setOnClickListener(this)
        // The keyboard Done action on the password field reuses btnSignIn's click path; returning
        // false leaves the event unconsumed, so the editor's default Done handling still runs.
        etPassword.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnSignIn.performClick()
                }
                return false
            }
        })
    }

    // In the Chinese-language case the toolbar back arrow is hidden, which matches navigateBack
    // doing nothing there.
    override fun initViews() {
        if (AppConstants.isChineseLanguage(this)) {
            toolbar!!.setShowBack(false)
            etAccount.inputType = InputType.TYPE_CLASS_PHONE
            etAccount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(11))
        } else {
            toolbar!!.setShowBack(true)
            etAccount.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            etAccount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(60))
        }
    }

    // Back is ignored in the Chinese-language case; otherwise it starts LoginActivity explicitly
    // and then closes this screen through finish2.
    override fun navigateBack() {
        if (AppConstants.isChineseLanguage(this)){
            return
        }
        startActivity(Intent(this@SignInActivity, LoginActivity::class.java))
        finish2()
    }

    // Sets the remember-me checkbox, not the sign-in button, so the value read when btnSignIn is
    // clicked reflects it.
    override fun setLoginEnabled(enabled: Boolean) {
        cbRemember.isChecked = enabled
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_sign_in
    }

    override fun createPresenter(): SignInPresenter {
        return SignInPresenter(this)
    }

    // Routes the hardware back key through navigateBack, so that key is ignored in the
    // Chinese-language case.
    override fun onBackPressed() {
        navigateBack()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvForgotPassword, R.id.tvForgotPasswordPhone -> {
                val account = etAccount.text.toString().trim()
                startActivity(ForgotPasswordPresenter.createIntent(this, account))
            }
            R.id.tvRegister -> {
                val account = etAccount.text.toString().trim()
                startActivity(TermsConditionsActivity.createIntent(this, account))
            }
            R.id.btnSignIn -> {
                // The login type follows the same language check as initViews, so Mobile pairs
                // with the phone keyboard and Email with the email keyboard.
                val loginType = if (AppConstants.isChineseLanguage(this)) Account.LoginType.Mobile else Account.LoginType.Email
                presenter.login(etAccount.text.toString().trim(), etPassword.text.toString().trim(), loginType, cbRemember.isChecked)
            }
        }
    }

    override fun showPassword(value: String) {
        etPassword.setText(value)
    }

    override fun showAccount(value: String) {
        etAccount.setText(value)
    }

    // Closes the sign-in screen once login succeeds.
    override fun showLoginSuccess() {
        finish2()
    }
}
