/*
 * Password reset screen with two paths, picked by the device language. A Chinese locale resets by
 * phone, SMS code and new password; any other locale resets by email. initEvents shows only the
 * matching layout, and onClick reads only that path's fields, so both rely on the same language
 * check. Clicks on the send-code link and the send button both go through this class's onClick,
 * which hands trimmed values to the presenter. The presenter calls back the setter methods to
 * update the send-code link and to prefill the phone or email.
 */
package com.brirotro.cardiacscout.app.login

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.brirotro.cardiacscout.R.id as AppIds
import app.config2.AppConstants
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.ForgotPasswordContract
import com.brirotro.cardiacscout.presenter.ForgotPasswordPresenter

/**
 * 忘记密码
 *
 */
class ForgotPasswordActivity : MVPBaseActivity<ForgotPasswordContract.Presenter>(),
        ForgotPasswordContract.ForgotPasswordView, View.OnClickListener {

    override fun initViews() {

    }

    override fun initData() {
        // Both views share onClick, which tells them apart by id.
        findViewById<TextView>(AppIds.tvSendSms).setOnClickListener(this)
        findViewById<Button>(AppIds.btnSend).setOnClickListener(this)
        // Done on the email field serves the email path and Done on the repeat password field
        // serves the phone path; both press Send and return false so the default handling
        // continues.
        findViewById<EditText>(AppIds.etEmail).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<Button>(AppIds.btnSend).performClick()
            }
            false

        }

        findViewById<EditText>(AppIds.etRePassword).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<Button>(AppIds.btnSend).performClick()
            }

            false
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_forgot_password;
    }

    override fun createPresenter(): ForgotPasswordPresenter {
        return ForgotPasswordPresenter(this)


    }

    override fun onClick(v: View) {

        when (v.id) {

            R.id.tvSendSms -> {

                val phone = findViewById<EditText>(AppIds.etPhone)
                        .text.toString().trim()
                // Only the phone is read when requesting a code; the other fields wait until Send.
                presenter.sendSms(phone)

            }

            R.id.btnSend -> {

                // Checked again at click time, so the fields read here belong to the layout that
                // initEvents chose by the same test.
                if (AppConstants.isChineseLanguage(this)) {


                    val phone = findViewById<EditText>(AppIds.etPhone)
                            .text.toString().trim()
                    val sms = findViewById<EditText>(AppIds.etSms)
                            .text.toString().trim()
                    val password = findViewById<EditText>(AppIds.etPassword)
                            .text.toString().trim()
                    val rePassword = findViewById<EditText>(AppIds.etRePassword)
                            .text.toString().trim()

                    // The activity does no checking itself; comparing the passwords and verifying
                    // the code happen in the presenter.
                    presenter.resetPassword(phone, sms, password, rePassword)

                } else {


                    val email = findViewById<EditText>(AppIds.etEmail)
                            .text.toString().trim()

                    // Only the email is needed on this path; the phone, SMS and password fields
                    // are not read.
                    presenter.resetByEmail(email)


                }

            }

        }
    }

    override fun setSendSmsEnabled(enabled: Boolean) {
        findViewById<TextView>(AppIds.tvSendSms).isEnabled = enabled
    }

    override fun setEmail(email: String?) {
        findViewById<EditText>(AppIds.etEmail).setText(email)
    }

    override fun setSendSmsText(value: String) {
        findViewById<TextView>(AppIds.tvSendSms).text = value
    }

    override fun setPhone(phone: String?) {
        findViewById<EditText>(AppIds.etPhone).setText(phone)
    }


    override fun initEvents() {
        // Runs the base version first, then picks which of the two layouts is visible.
        super.initEvents()
        //中文环境显示手机号找回，否则显示邮箱找回
        if (AppConstants.isChineseLanguage(this)) {
            findViewById<LinearLayout>(AppIds.llEmail).visibility = View.GONE
            findViewById<LinearLayout>(AppIds.llPhone).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(AppIds.llEmail).visibility = View.VISIBLE
            findViewById<LinearLayout>(AppIds.llPhone).visibility = View.GONE
        }
    }


}
