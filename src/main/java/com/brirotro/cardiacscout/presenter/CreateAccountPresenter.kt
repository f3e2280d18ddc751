/*
 * Validates the sign-up fields, remembers the entered email in the default shared preferences and
 * passes the account to a sync data source, whose listener callbacks hand their view work to the
 * main executor. On a non-null result the account is saved through AccountManager and the main
 * screen is opened as a fresh task. Input errors are shown as toasts and stop the flow before any
 * preference write or data source call.
 */
package com.brirotro.cardiacscout.presenter

import android.content.Context
import android.content.Intent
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
import com.brirotro.cardiacscout.app.login.CreateAccountActivity
import com.brirotro.cardiacscout.contract.CreateAccountContract
import com.brirotro.cardiacscout.model.Account

class CreateAccountPresenter : MVPBasePresenter<CreateAccountContract.CreateAccountView>, CreateAccountContract.Presenter {
    constructor(activity: BaseActivity) : super(activity) {
        // Building from an activity also asks for the storage permissions, with request code 1000
        // to match the permission result.
        PermissionHelper.requestPermissionsIfNeeded(activity, AppConstants.storagePermissions, 1000)
    }

    constructor(fragment: BaseFragment) : super(fragment) {}

    fun openMainActivity() {
        val intent = MainPresenter.createIntent(context)
        // Clearing the task and starting a new one together leave the main screen as the only
        // activity, so back does not return to sign-up.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        view.startActivity(intent)
    }

    override fun createAccount(email: String, password: String, confirm: String) {
        if (!validateInput(email, password, confirm)) return
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // Removing the phone keys while storing the email makes email the last-used login; apply
        // writes asynchronously.
        sp.edit().remove("lastLoginPhone").remove("lastLoginPassword")
            .putString("lastLoginEmail", email).apply()
        view.showLoading()
        val account = Account(email, password)
        SyncDataSource.create(context).logout(lifecycleOwner, account, object : ValueListener<Account> {
            override fun onValue(value: Account?) {
                // View updates are posted to the main executor rather than run on the callback's
                // thread.
                AppExecutors.instance.mainExecutor.execute {
                    view.dismissDialog()
                    // A null value only dismisses the dialog: nothing is saved and no error is
                    // shown.
                    if (value != null) {
                        AccountManager.getInstance(context).saveAccount(value)
                        openMainActivity()
                        view.onAccountCreated()
                    }
                }
            }

            override fun onError(error: ApiError) {
                AppExecutors.instance.mainExecutor.execute {
                    view.dismissDialog()
                    view.showError(error)
                }
            }
        })
    }

    override fun validateInput(name: String, password: String, confirm: String): Boolean {
        if (name.isEmpty() || password.isEmpty() || confirm.isEmpty()) {
            view.showToast(R.string.creat_error_empty)
            return false
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(name).matches()) {
            view.showToast(R.string.error_legal_account)
            return false
        }
        if (password.length < 6 || password.length > 20 || !AppConstants.containsDigitAndLetter(password)) {
            view.showToast(R.string.error_legal_password)
            return false
        }
        // TextUtils.equals compares contents, so equal strings match even when they are different
        // objects.
        if (!TextUtils.equals(password, confirm)) {
            view.showToast(R.string.error_2_match)
            return false
        }
        return true
    }

    companion object {
        const val EMAIL_KEY = "email"

        /**
         * The email goes into the extra under EMAIL_KEY, so the activity must read it with that
         * same key.
         */
        fun createIntent(context: Context, email: String): Intent {
            val intent = Intent(context, CreateAccountActivity::class.java)
            intent.putExtra(EMAIL_KEY, email)
            return intent
        }
    }
}
