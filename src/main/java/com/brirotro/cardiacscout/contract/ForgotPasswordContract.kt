/*
 * Sets out password recovery in two forms: a reset with phone, SMS code and a repeated password,
 * or a reset by email. The view drives the request-code control's text and enabled state.
 */
package com.brirotro.cardiacscout.contract

import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter

interface ForgotPasswordContract {

    interface Presenter : IMVPBasePresenter {

        fun resetPassword(phone: String, code: String, password: String, repassword: String)

        fun sendSms(phone: String)

        fun resetByEmail(email: String)
    }

    interface ForgotPasswordView : UiView {
        /**
         * The prefilled texts accept null.
         */
        fun setEmail(email: String?)

        fun setSendSmsText(value: String)


        fun setPhone(phone: String?)

        fun setSendSmsEnabled(enabled: Boolean)
    }
}
