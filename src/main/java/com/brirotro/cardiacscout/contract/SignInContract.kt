package com.brirotro.cardiacscout.contract

import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter
import com.brirotro.cardiacscout.model.Account

/**
 * @description SignInContract is a contract between the sign-in view and its presenter.
 */
interface SignInContract {
    /**
     * View callbacks that fill in the fields, toggle the login button and report success.
     */
    interface SignInView : UiView {
        fun showPassword(value: String)
        fun showAccount(value: String)
        fun setLoginEnabled(enabled: Boolean)
        fun showLoginSuccess()
    }

    /**
     * canLogin takes the same credentials and login type as login, but not the remember-me flag.
     */
    interface Presenter : IMVPBasePresenter {
        fun onLoginClicked()
        fun login(userName: String, password: String, loginType: Account.LoginType, rememberMe: Boolean)
        fun canLogin(userName: String, password: String, loginType: Account.LoginType): Boolean
    }
}
