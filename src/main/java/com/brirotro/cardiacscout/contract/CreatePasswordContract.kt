package com.brirotro.cardiacscout.contract

import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter

/**
 * create password contract
 *
 */
interface CreatePasswordContract {
    interface CreatePasswordView : UiView {
        fun showPasswordMismatch()
    }

    interface Presenter : IMVPBasePresenter {
        /**
         * Takes both fields, so the password and its confirmation are compared here; a mismatch is
         * reported through showPasswordMismatch.
         */
        fun checkPassword(password: String, confirm: String): Boolean
        fun savePassword(password: String, confirm: String)
    }
}
