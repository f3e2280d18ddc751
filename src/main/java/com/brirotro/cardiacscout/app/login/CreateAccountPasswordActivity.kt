/*
 * Password step of phone sign-up: reads the password and its repeat, passes them trimmed to the
 * presenter's submitRegistration, and finishes when the presenter reports onPasswordCreated.
 * Comparing the two entries, and any other check, is left to the presenter.
 */
package com.brirotro.cardiacscout.app.login

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.brirotro.cardiacscout.R.id as AppIds
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.CreatePasswordContract
import com.brirotro.cardiacscout.presenter.CreateAccountPasswordPresenter

/**
 * 注册
 *
 * 通过手机号注册,输入密码
 *
 */
class CreateAccountPasswordActivity : MVPBaseActivity<CreatePasswordContract.Presenter>(),
        CreatePasswordContract.CreatePasswordView {




    override fun initViews() {

    }

    override fun initData() {

        // Done on the repeat field acts as Sign Up; returning false keeps the default keyboard
        // handling.
        findViewById<EditText>(AppIds.etRePassword).setOnEditorActionListener { v, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<Button>(AppIds.btnSignUp).performClick()
            }

            false
        }

        findViewById<Button>(AppIds.btnSignUp).setOnClickListener {

            val password = findViewById<EditText>(AppIds.etPassword)
                    .text.toString().trim()
            val rePassword = findViewById<EditText>(AppIds.etRePassword)
                    .text.toString().trim()

            presenter.submitRegistration(password, rePassword)


        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_create_account_password;
    }

    override fun createPresenter(): CreateAccountPasswordPresenter {
        // The activity is passed in as the view so the presenter can call onPasswordCreated on it.
        return CreateAccountPasswordPresenter(this@CreateAccountPasswordActivity);
    }

    override fun onPasswordCreated() {

        finish2()
    }
}
