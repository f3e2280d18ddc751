/*
 * Email sign-up screen that collects an email and two password entries, hands them to the
 * presenter, and closes when the presenter calls onAccountCreated back. Checking and account
 * creation happen in the presenter; this class only reads the fields and applies results such as a
 * prefilled email.
 */
package com.brirotro.cardiacscout.app.login

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.brirotro.cardiacscout.R.id as AppIds
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.CreateAccountContract
import com.brirotro.cardiacscout.presenter.CreateAccountPresenter

/**
 * 注册
 *
 * 通过email注册
 *
 */
class CreateAccountActivity : MVPBaseActivity<CreateAccountContract.Presenter>()
        , CreateAccountContract.CreateAccountView {

    override fun onAccountCreated() {
        finish2()

    }

    override fun initViews() {

    }

    override fun initData() {

        // Pressing Done on the last field acts like tapping Sign Up; returning false leaves the
        // action unhandled, so the default keyboard handling still runs.
        findViewById<EditText>(AppIds.etRePassword).setOnEditorActionListener { v, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<Button>(AppIds.btnSignUp).performClick()
            }

            false
        }

        findViewById<Button>(AppIds.btnSignUp).setOnClickListener {

            // Values are trimmed, so leading or trailing spaces never reach the presenter.
            val email = findViewById<EditText>(AppIds.etEmail)
                    .text.toString().trim()
            val password = findViewById<EditText>(AppIds.etPassword)
                    .text.toString().trim()
            val rePassword = findViewById<EditText>(AppIds.etRePassword)
                    .text.toString().trim()

            presenter.createAccount(email, password, rePassword)

        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_create_account
    }

    override fun setEmail(email: String?) {
        findViewById<EditText>(AppIds.etEmail).setText(email)
    }

    override fun createPresenter(): CreateAccountPresenter {
        return CreateAccountPresenter(this)
    }

}
