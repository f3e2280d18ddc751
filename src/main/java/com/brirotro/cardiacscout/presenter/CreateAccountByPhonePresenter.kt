/*
 * Runs the phone step of registration. It checks an 11-character phone number, asks
 * SyncDataSource.unbindDevice to send a code, and shows a 60-second resend countdown. It then
 * checks the code through changePassword and opens the password screen with the phone and code.
 * The phone arrives as the PHONE_KEY extra set by createIntent, is read in restoreArguments and is
 * handed to the view in initData. The codeSending flag is shared by startCountDown, stopCountDown
 * and the timer's onFinish, so the countdown cannot start twice.
 */
package com.brirotro.cardiacscout.presenter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Patterns
import app.base.error.ApiError
import app.base.ui.BaseFragment
import app.concurrency.callback.VoidCallback
import app.config2.AppConstants
import app.database.SyncDataSource
import app.ui.util.PermissionHelper.INSTANCE as PermissionHelper
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.baselibrary.base.MVPBasePresenter
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.login.CreateAccountByPhoneActivity
import com.brirotro.cardiacscout.contract.CreateAccountContract

/**
 * 手机注册
 */
class CreateAccountByPhonePresenter : MVPBasePresenter<CreateAccountContract.AccountView>, CreateAccountContract.PhonePresenter {

    companion object {

        /**
         * createIntent writes the extra under this key and restoreArguments reads it back.
         */
        const val PHONE_KEY = "phone"

        fun createIntent(context: Context, phone: String): Intent {
            val intent = Intent(context, CreateAccountByPhoneActivity::class.java)
            intent.putExtra(PHONE_KEY, phone)
            return intent
        }
    }

    /**
     * The timer is created once and reused, and each start() restarts the same 60-second run.
     */
    private var countDownTimer: CountDownTimer? = null

    var phone: String? = null

    /**
     * This flag is true only while a countdown runs, and it turns the send button off for that
     * time.
     */
    var codeSending: Boolean = false

    constructor(fragment: BaseFragment) : super(fragment)
    constructor(activity: BaseActivity) : super(activity) {
        // Only the activity constructor asks for storage permissions, using request code 1000.
        PermissionHelper.requestPermissionsIfNeeded(activity, AppConstants.storagePermissions, 1000)
    }

    /**
     * 重新发送短信倒计时
     */
    private fun startCountDown() {

        // A repeat call during a countdown returns here, so the timer is not restarted.
        if (codeSending) {
            return
        }

        codeSending = true
        view.setSendSmsEnabled(false)

        if (countDownTimer == null) {
            // The timer runs 60000 ms in total and ticks about once a second.
            countDownTimer = object : CountDownTimer(1000 * 60, 999) {

                override fun onFinish() {
                    codeSending = false
                    view.setSendSmsEnabled(true)
                    view.setSendSmsText(context.getString(R.string.send_sms))

                }

                override fun onTick(millisUntilFinished: Long) {
                    // Integer division drops the fraction, so 59432 ms remaining shows 59.
                    view.setSendSmsText(context.getString(R.string.send_sms_count_down, millisUntilFinished / 1000))

                }
            }
        }
        countDownTimer!!.start()
    }

    private fun stopCountDown() {

        if (!codeSending) {
            return
        }
        // onFinish is called by hand to reset the button and text at once, and cancel then stops
        // any further ticks.
        codeSending = false
        countDownTimer?.let {
            it.onFinish()
            it.cancel()
        }
    }

    /**
     * 打开设置密码页面
     */
    fun openPasswordScreen(phone: String, code: String) {
        val intent = CreateAccountPasswordPresenter.createIntent(context, phone, code)
        view.startActivity(intent)
    }

    override fun onDestroy() {
        // The countdown stops before the base class tears down.
        stopCountDown()
        super.onDestroy()
    }

    override fun initData() {
        super.initData()

        // The phone is null when the intent had no PHONE_KEY extra.
        view.setPhone(phone)
    }

    /**
     * 发送验证码
     */
    override fun sendSmsCode(phone: String) {
        // An invalid phone shows a toast and returns before the loading dialog appears.
        if (!validatePhone(phone)) {
            return
        }

        view.showLoading()
        // The countdown starts only on success. After a failure the send button stays enabled so
        // the user can try again.
        SyncDataSource.getInstance(context)
            .unbindDevice(lifecycleOwner, phone, object : VoidCallback(lifecycleOwner) {

                override fun onSuccess() {
                    view.dismissDialog()
                    //发送成功，开始倒计时
                    startCountDown()
                }

                override fun onFailure(error: ApiError) {
                    view.dismissDialog()
                    view.showError(error)
                }
            })

    }

    /**
     * 校验手机号
     */
    override fun validatePhone(phone: String): Boolean {
        // The checks run in order: empty input gets its own message, and the exact length comes
        // before the Patterns.PHONE check. A 10-character input stops at the length check.
        when {
            phone.isEmpty() -> {
                view.showToast(R.string.error_empty_phone)
                return false
            }
            phone.length != 11 -> {
                view.showToast(R.string.error_legal_phone)
                return false
            }
            !Patterns.PHONE.matcher(phone).matches() -> {
                view.showToast(R.string.error_legal_phone)
                return false
            }
        }

        return true
    }

    override fun restoreArguments(bundle: Bundle) {
        super.restoreArguments(bundle)

        // The value is null when the bundle has no phone.
        phone = bundle.getString(PHONE_KEY)
    }

    /**
     * 校验验证码
     */
    override fun validateInputs(phone: String, sms: String): Boolean {

        when {
            // The code is only checked for being empty; its length and characters are not checked
            // here.
            phone.isEmpty() || sms.isEmpty() -> {
                view.showToast(R.string.creat_error_empty)
                return false
            }
            phone.length != 11 -> {
                view.showToast(R.string.error_legal_phone)
                return false
            }
            !Patterns.PHONE.matcher(phone).matches() -> {
                view.showToast(R.string.error_legal_phone)
                return false
            }
        }

        return true
    }

    /**
     * 验证
     */
    override fun verifySmsCode(phone: String, sms: String) {

        if (!validateInputs(phone, sms)) {
            return
        }

        view.showLoading()

        // On success the same phone and code go on to the password screen.
        SyncDataSource.getInstance(context)
            .changePassword(lifecycleOwner, phone, sms, object : VoidCallback(lifecycleOwner) {

                override fun onSuccess() {
                    view.dismissDialog()

                    openPasswordScreen(phone, sms)
                }

                override fun onFailure(error: ApiError) {
                    view.dismissDialog()
                    view.showError(error)
                }
            })

    }

}
