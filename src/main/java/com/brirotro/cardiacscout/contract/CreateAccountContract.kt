package com.brirotro.cardiacscout.contract

import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter

/**
 * Create account contract
 */
interface CreateAccountContract {

    /**
     * The phone-verification screen. setSendSmsEnabled and setSendSmsText drive the request-code
     * control, and setPhone accepts null.
     */
    interface AccountView : UiView {

        fun setSendSmsEnabled(enabled: Boolean)

        fun setSendSmsText(value: String)

        fun setPhone(phone: String?)

    }

    interface PhonePresenter : IMVPBasePresenter {


        /**
         * The check methods return Boolean, so input can be validated before sendSmsCode or
         * verifySmsCode is called.
         */
        fun validatePhone(phone: String): Boolean


        fun sendSmsCode(phone: String)

        fun validateInputs(phone: String, sms: String): Boolean

        fun verifySmsCode(phone: String, sms: String)

    }

    /**
     * The account-creation screen. setEmail accepts null.
     */
    interface CreateAccountView : UiView {

        fun onAccountCreated()

        fun setEmail(email: String?)
    }

    interface Presenter : IMVPBasePresenter {


        fun createAccount(email: String, password: String, confirm: String)

        fun validateInput(name: String, password: String, confirm: String): Boolean
    }
}
