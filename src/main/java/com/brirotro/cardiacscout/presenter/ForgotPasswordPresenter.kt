/*
 * Runs the forgot-password screen. The phone path sends an SMS code and then resets the password;
 * the email path sends a reset mail. restoreArguments sorts a passed value into savedPhone or
 * savedEmail, and initData pre-fills the phone field under a Chinese language setting and the
 * email field otherwise. A successful SMS send starts a 60-second countdown that disables the send
 * button, and onDestroy cancels it. Each server call shows a loading state, dismisses it on either
 * outcome, and shows the error on failure.
 */
package com.brirotro.cardiacscout.presenter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Patterns
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.baselibrary.base.MVPBasePresenter
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.login.ForgotPasswordActivity
import com.brirotro.cardiacscout.contract.ForgotPasswordContract
import app.concurrency.AppExecutors
import app.concurrency.callback.VoidCallback
import app.base.error.ApiError
import app.pager.Loader
import app.base.ui.BaseFragment
import app.database.SyncDataSource
import app.config2.AppConstants

class ForgotPasswordPresenter : MVPBasePresenter<ForgotPasswordContract.ForgotPasswordView>, ForgotPasswordContract.Presenter {
    /**
     * Set only by restoreArguments; stays null when the passed value matched neither pattern.
     */
    var savedPhone: String? = null
    var savedEmail: String? = null
    private var countDownTimer: CountDownTimer? = null

    constructor(activity: BaseActivity) : super(activity) {}
    constructor(fragment: BaseFragment) : super(fragment) {}

    override fun onDestroy() {
        cancelCountDown()
        super.onDestroy()
    }

    override fun initData() {
        super.initData()
        if (AppConstants.isChineseLanguage(context2)) {
            view!!.setPhone(savedPhone)
        } else {
            view!!.setEmail(savedEmail)
        }
    }

    override fun sendSms(phone: String) {
        // The checks run in this order: empty, exactly 11 characters, then Patterns.PHONE. For
        // example, the 10-digit "1380013800" fails at the length check even though Patterns.PHONE
        // alone would accept it.
        if (phone.isEmpty()) {
            view!!.showToast(R.string.error_empty_phone)
            return
        }
        if (phone.length != 11) {
            view!!.showToast(R.string.error_legal_phone)
            return
        }

        if (!Patterns.PHONE.matcher(phone).matches()) {
            view!!.showToast(R.string.error_legal_phone)
            return
        }

        view!!.showLoading()
        // On success, the loading state is dismissed and the countdown starts. On failure, the
        // error is shown and the send button stays enabled.
        SyncDataSource.getInstance(context2).resetPassword(lifecycleOwner, phone, object : VoidCallback(lifecycleOwner) {
            override fun onSuccess() {
                view!!.dismissDialog()
                startCountDown()
            }

            override fun onFailure(error: ApiError) {
                view!!.dismissDialog()
                view!!.showError(error)
            }
        })
    }

    override fun resetByEmail(email: String) {
        if (email.isEmpty()) {
            view!!.showToast(R.string.error_empty_account)
            return
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            view!!.showToast(R.string.error_legal_account)
            return
        }

        view!!.showLoading()
        // Both Loader callbacks are posted to the main executor before they touch the view. The
        // VoidCallback handlers elsewhere call the view directly.
        SyncDataSource.getInstance(context2).sendEmail(lifecycleOwner, email, object : Loader {
            override fun loadMore() {
                AppExecutors.getInstance().mainExecutor.execute(Runnable {
                    view!!.dismissDialog()
                    showSuccessDialog()
                })
            }

            override fun onError(error: ApiError) {
                AppExecutors.getInstance().mainExecutor.execute(Runnable {
                    view!!.dismissDialog()
                    view!!.showError(error)
                })
            }
        })
    }

    override fun restoreArguments(savedInstanceState: Bundle) {
        super.restoreArguments(savedInstanceState)
        // The "" default makes a missing key skip everything. A phone match wins only under a
        // Chinese language setting. Otherwise the value must match the email pattern, so in other
        // locales "13800138000" leaves both fields null.
        val value = savedInstanceState.getString(EXTRA_VALUE, "")
        if (value.length > 0) {
            if (AppConstants.isChineseLanguage(context2) && Patterns.PHONE.matcher(value).matches()) {
                this.savedPhone = value
            } else if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                this.savedEmail = value
            }
        }
    }

    override fun resetPassword(phone: String, code: String, password: String, repassword: String) {
        // All four fields are required, and the phone rules match sendSms. The password needs 6 to
        // 20 characters and must pass containsDigitAndLetter; for example, "abc12" fails on
        // length. Finally, the repeated password must be equal to the first.
        if (phone.isEmpty() || code.isEmpty() || password.isEmpty() || repassword.isEmpty()) {
            view!!.showToast(R.string.creat_error_empty)
            return
        }

        if (phone.length != 11) {
            view!!.showToast(R.string.error_legal_phone)
            return
        }

        if (!Patterns.PHONE.matcher(phone).matches()) {
            view!!.showToast(R.string.error_legal_phone)
            return
        }
        if (password.length < 6 || password.length > 20 || !AppConstants.containsDigitAndLetter(password)) {
            view!!.showToast(R.string.error_legal_password)
            return
        }

        if (!TextUtils.equals(password, repassword)) {
            view!!.showToast(R.string.error_2_match)
            return
        }

        view!!.showLoading()
        SyncDataSource.getInstance(context2).loginWithPhone(lifecycleOwner, phone, code, password, object : VoidCallback(lifecycleOwner) {
            override fun onSuccess() {
                view!!.dismissDialog()
                showSuccessDialog()
            }

            override fun onFailure(error: ApiError) {
                view!!.dismissDialog()
                view!!.showError(error)
            }
        })
    }

    private fun showSuccessDialog() {
        // The Done button calls finish2 on the view, so a success leaves the screen.
        AlertDialog.Builder(context2)
                .setMessage(R.string.successfully_sent)
                .setPositiveButton(R.string.done) { dialog: DialogInterface, which: Int -> view!!.finish2() }
                .create()
                .show()
    }

    /**
     * Makes startCountDown do nothing while a countdown is running, and makes cancelCountDown act
     * only while one is running.
     */
    private var isCountingDown = false

    private fun startCountDown() {
        if (isCountingDown) {
            return
        }
        isCountingDown = true

        view!!.setSendSmsEnabled(false)

        if (countDownTimer == null) {
            // Runs 60 s with ticks every 999 ms. The label shows whole seconds, so 59999 ms
            // remaining shows 59. The timer is created once and restarted on later sends.
            countDownTimer = object : CountDownTimer(60000L, 999) {
                override fun onTick(millisUntilFinished: Long) {
                    view!!.setSendSmsText(context2.getString(R.string.send_sms_count_down, millisUntilFinished / 1000))
                }

                override fun onFinish() {
                    isCountingDown = false
                    view!!.setSendSmsEnabled(true)
                    view!!.setSendSmsText(context2.getString(R.string.send_sms))
                }
            }
        }
        countDownTimer!!.start()
    }

    private fun cancelCountDown() {
        if (!isCountingDown) {
            return
        }
        isCountingDown = false
        if (countDownTimer != null) {
            // onFinish is called by hand because cancel alone does not call it. This re-enables
            // the button and restores its text.
            countDownTimer!!.onFinish()
            countDownTimer!!.cancel()
        }
    }

    companion object {
        const val EXTRA_VALUE = "value"
        /**
         * Puts value under EXTRA_VALUE, the key that restoreArguments reads back.
         */
        fun createIntent(context: Context, value: String): Intent {
            val intent = Intent(context, ForgotPasswordActivity::class.java)
            intent.putExtra(EXTRA_VALUE, value)
            return intent
        }
    }
}
