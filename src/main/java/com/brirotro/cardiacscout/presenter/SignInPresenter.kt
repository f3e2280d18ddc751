/*
 * Drives the sign-in screen: it prefills the last used account, checks what the user types, sends
 * the login through SyncDataSource and reacts to the result. login stages the account name in a
 * SharedPreferences editor but applies it only when LoginCallback reports back, and both outcomes
 * are posted to the main thread. A successful login with an account decides whether the password
 * is kept, saves the account through AccountManager and opens MainActivity as a fresh task. An
 * error shows the error and still applies the staged account name.
 */
package com.brirotro.cardiacscout.presenter

import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Patterns
import app.pager.ValueListener
import app.concurrency.AppExecutors
import app.base.error.ApiError
import app.base.ui.BaseFragment
import app.ui.util.PermissionHelper.INSTANCE as PermissionHelper
import app.account.AccountManager
import app.config2.AppConstants
import app.database.SyncDataSource
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.baselibrary.base.MVPBasePresenter
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.MainActivity
import com.brirotro.cardiacscout.contract.SignInContract
import com.brirotro.cardiacscout.model.Account

class SignInPresenter : MVPBasePresenter<SignInContract.SignInView>, SignInContract.Presenter {
    constructor(activity: BaseActivity) : super(activity) {
        // Storage permissions are requested as soon as an activity creates the presenter; the
        // fragment constructor does not ask for them.
        PermissionHelper.requestPermissionsIfNeeded(
            activity,
            AppConstants.storagePermissions,
            1000
        )
    }

    constructor(baseFragment: BaseFragment) : super(baseFragment)

    override fun onLoginClicked() {
        val intent = Intent(context, MainActivity::class.java)
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the main screen
        // does not return to sign-in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        view.startActivity(intent)
    }

    override fun initData() {
        super.initData()

        val email = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("lastLoginEmail", null)
        val phone = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("lastLoginPhone", null)
        val password = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("lastLoginPassword", null)

        // Chinese-language devices prefill the phone number and all others the email; nothing is
        // shown when the matching key is missing or empty.
        if (AppConstants.isChineseLanguage(context)) {
            if (phone != null && phone.isNotEmpty()) {
                view.showAccount(phone)
                view.showPassword(password ?: "")
                // Login is enabled only when a non-empty password was remembered, so a prefilled
                // account on its own leaves the button off.
                view.setLoginEnabled(password != null && password.isNotEmpty())
            }
        } else {
            if (email != null && email.isNotEmpty()) {
                view.showAccount(email)
                view.showPassword(password ?: "")
                view.setLoginEnabled(password != null && password.isNotEmpty())
            }
        }
    }

    override fun canLogin(
        accountName: String,
        password: String,
        type: Account.LoginType
    ): Boolean {
        // Checks run in a fixed order and stop at the first failure, so an empty account is
        // reported before an empty password.
        if (TextUtils.isEmpty(accountName)) {
            view.showToast(R.string.error_empty_account)
            return false
        }
        if (type == Account.LoginType.Email) {
            val pattern = Patterns.EMAIL_ADDRESS
            val matcher = pattern.matcher(accountName)
            if (!matcher.matches()) {
                view.showToast(R.string.error_legal_account)
                return false
            }
        } else if (type == Account.LoginType.Mobile) {
            // Mobile numbers need exactly 11 characters and must also match Patterns.PHONE; for
            // example, a 10-digit number fails here before the pattern is tried. Login types other
            // than Email and Mobile skip the format checks.
            if (accountName.length != 11) {
                view.showToast(R.string.error_legal_account)
                return false
            }

            val pattern = Patterns.PHONE
            val matcher = pattern.matcher(accountName)
            if (!matcher.matches()) {
                view.showToast(R.string.error_legal_account)
                return false
            }
        }
        if (TextUtils.isEmpty(password)) {
            view.showToast(R.string.error_empty_password)
            return false
        }
        return true
    }

    /**
     * Holds the editor staged in login so the outcome decides what is written; rememberPassword
     * chooses between storing and removing the password.
     */
    private inner class LoginCallback(
        private val rememberPassword: Boolean,
        private val editor: SharedPreferences.Editor,
        private val password: String?
    ) : ValueListener<Account> {

        private inner class ErrorTask(private val error: ApiError) :
            Runnable {
            override fun run() {
                view.dismissDialog()
                view.showError(error)
                // On failure the staged email or phone key is still written, while the stored
                // password stays as it was.
                editor.apply()
            }
        }

        private inner class SuccessTask(private val account: Account?) :
            Runnable {
            override fun run() {
                view.dismissDialog()
                // A null account only closes the dialog: nothing is applied and there is no
                // navigation.
                if (account != null) {
                    if (rememberPassword) {
                        editor.putString("lastLoginPassword", password)
                    } else {
                        editor.remove("lastLoginPassword")
                    }
                    editor.apply()
                    AccountManager.getInstance(context).saveAccount(account)
                    onLoginClicked()
                }
            }
        }

        override fun onValue(account: Account?) {
            // Both results are posted to the main thread, so the view calls and preference writes
            // run there.
            AppExecutors.getInstance().mainThread().execute(SuccessTask(account))
        }

        override fun onError(error: ApiError) {
            AppExecutors.getInstance().mainThread().execute(ErrorTask(error))
        }
    }

    override fun login(
        accountName: String,
        password: String,
        type: Account.LoginType,
        rememberPassword: Boolean
    ) {
        if (!canLogin(accountName, password, type)
        ) {
            return
        }
        val editor =
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
        // Removing the other key leaves only this login type's account name stored; nothing is
        // written until a callback applies the editor.
        if (type == Account.LoginType.Email) {
            editor.remove("lastLoginPhone").putString("lastLoginEmail", accountName)
        } else if (type == Account.LoginType.Mobile) {
            editor.remove("lastLoginEmail").putString("lastLoginPhone", accountName)
        }

        view.showLoading()
        val account = Account()
        if (type == Account.LoginType.Email) {
            account.email = accountName
            account.password = password
        } else if (type == Account.LoginType.Mobile) {
            account.phone = accountName
            account.password = password
        }
        SyncDataSource.getInstance(context).login(
            lifecycleOwner,
            account, type, LoginCallback(
                rememberPassword,
                editor, password
            )
        )
    }

}
