/*
 * First step of phone sign-up: the user requests an SMS code for a phone number, then submits the
 * number and the code for checking. Both actions pass trimmed field values to the presenter. The
 * presenter calls back setSendSmsEnabled and setSendSmsText to control the send-code link, and
 * setPhone to fill in the number.
 */
package com.brirotro.cardiacscout.app.login

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.brirotro.cardiacscout.R.id as AppIds
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.CreateAccountContract
import com.brirotro.cardiacscout.presenter.CreateAccountByPhonePresenter

/**
 * 注册
 *
 * 通过手机号注册
 *
 */
class CreateAccountByPhoneActivity : MVPBaseActivity<CreateAccountContract.PhonePresenter>()
        , CreateAccountContract.AccountView {



    override fun initViews() {

    }

    override fun initData() {
        // Done on the code field triggers Next; returning false lets the default keyboard handling
        // continue.
        findViewById<EditText>(AppIds.etSms).setOnEditorActionListener { v, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<Button>(AppIds.btnNext).performClick()
            }

            false
        }

        findViewById<TextView>(AppIds.tvSendSms).setOnClickListener {
            // Only the phone is needed to request a code; the code field is read later, by Next.
            val phone = findViewById<EditText>(AppIds.etPhone)
                    .text.toString().trim()

            presenter.sendSmsCode(phone)

        }

        findViewById<Button>(AppIds.btnNext).setOnClickListener {
            val phone = findViewById<EditText>(AppIds.etPhone)
                    .text.toString().trim()
            val sms = findViewById<EditText>(AppIds.etSms)
                    .text.toString().trim()

            // The phone is read again here, so whatever the field holds at tap time is what gets
            // verified with the code.
            presenter.verifySmsCode(phone, sms)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_create_account_by_phone
    }

    override fun setSendSmsEnabled(enabled: Boolean) {
        findViewById<TextView>(AppIds.tvSendSms).isEnabled = enabled
    }

    override fun setSendSmsText(value: String) {
        findViewById<TextView>(AppIds.tvSendSms).text = value
    }

    override fun setPhone(phone: String?) {
        findViewById<EditText>(AppIds.etPhone).setText(phone)
    }

    override fun createPresenter(): CreateAccountByPhonePresenter {
        return CreateAccountByPhonePresenter(this)
    }


}
