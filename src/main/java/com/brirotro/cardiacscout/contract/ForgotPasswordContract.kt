package com.brirotro.cardiacscout.contract

import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter

interface ForgotPasswordContract {

    interface Presenter : IMVPBasePresenter {

        /**
         * Takes both passwords, so the comparison belongs to the presenter.
         */
        fun resetPassword(email: String, code: String, password: String, confirmPassword: String)

        fun sendCode(email: String)

        fun checkEmail(email: String)
    }

    interface ForgotPasswordView : UiView {
        /**
         * Error texts accept null.
         */
        fun showEmailError(emailError: String?)

        fun showPrompt(tip: String)


        fun showCodeError(codeError: String?)

        fun setSendEnabled(enabled: Boolean)
    }
}
