package com.brirotro.cardiacscout.contract

import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter

/**
 * Create account contract
 */
interface CreateAccountContract {

    /**
     * The phone-verification screen. setCodeEnabled and showCountdown drive the request-code
     * control, and showCodeError accepts null.
     */
    interface AccountView : UiView {

        fun setCodeEnabled(enabled: Boolean)

        fun showCountdown(text: String)

        fun showCodeError(codeError: String?)

    }

    interface PhonePresenter : IMVPBasePresenter {


        /**
         * The check methods return Boolean, so input can be validated before requestCode or
         * verifyCode is called.
         */
        fun checkPhoneNumber(phone: String): Boolean


        fun requestCode(phone: String)

        fun checkCode(phone: String, code: String): Boolean

        fun verifyCode(phone: String, code: String)

    }

    /**
     * The account-creation screen. showEmailError accepts null.
     */
    interface CreateAccountView : UiView {

        fun showAccountCreated()

        fun showEmailError(emailError: String?)
    }

    interface Presenter : IMVPBasePresenter {


        fun createAccount(email: String, password: String, code: String)

        fun checkInput(email: String, password: String, code: String): Boolean
    }
}
