package com.brirotro.cardiacscout.contract

import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter

/**
 * create password contract
 *
 */
interface CreatePasswordContract {
    interface CreatePasswordView : UiView {
        fun onPasswordCreated()
    }

    interface Presenter : IMVPBasePresenter {
        /**
         * Takes both fields, so the password and its confirmation are compared here; a mismatch is
         * reported as a toast.
         */
        fun validatePasswords(password: String, rePassword: String): Boolean
        fun submitRegistration(password: String, rePassword: String)
    }
}
