/*
 * Finishes registration by phone. It reads the phone and code passed by createIntent, checks the
 * password pair, and records the phone as the last login in the default shared preferences. It
 * then calls SyncDataSource.register. On success it saves the returned account through
 * AccountManager and opens the main screen in a new task. restoreArguments must run before
 * submitRegistration, because the latter reads code.
 */
package com.brirotro.cardiacscout.presenter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import app.account.AccountManager
import app.base.error.ApiError
import app.base.ui.BaseFragment
import app.concurrency.callback.SingleCallback
import app.config2.AppConstants
import app.database.SyncDataSource
import app.ui.util.PermissionHelper.INSTANCE as PermissionHelper
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.baselibrary.base.MVPBasePresenter
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.login.CreateAccountPasswordActivity
import com.brirotro.cardiacscout.contract.CreatePasswordContract
import com.brirotro.cardiacscout.model.Account

/**
 * 设置密码
 */
class CreateAccountPasswordPresenter : MVPBasePresenter<CreatePasswordContract.CreatePasswordView>, CreatePasswordContract.Presenter {

    companion object {
        /**
         * The keys here match the ones restoreArguments reads.
         */
        const val PHONE_KEY = "phone"
        const val CODE_KEY = "code"

        fun createIntent(context: Context, phone: String, code: String): Intent {
            val intent = Intent(context, CreateAccountPasswordActivity::class.java)
            intent.putExtra(PHONE_KEY, phone)
            intent.putExtra(CODE_KEY, code)
            return intent
        }
    }

    var phone: String? = null
    /**
     * code is set only in restoreArguments. Reading it before that call throws.
     */
    lateinit var code: String


    constructor(fragment: BaseFragment) : super(fragment)

    constructor(activity: BaseActivity) : super(activity) {
        PermissionHelper.requestPermissionsIfNeeded(activity, AppConstants.storagePermissions, 1000)
    }

    fun navigateToMain() {
        val intent = MainPresenter.createIntent(context)
        // CLEAR_TASK together with NEW_TASK starts the main screen in a fresh task, so Back cannot
        // return to the registration screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        view.startActivity(intent)
        view.onPasswordCreated()
    }


    override fun validatePasswords(password: String, rePassword: String): Boolean {
        // The first failing check sets the toast. A 5-character password fails on length. A 6 to
        // 20 character password fails next when AppConstants.containsDigitAndLetter returns false.
        // Two valid passwords that differ fail at the match check.
        when {
            password.isEmpty() || rePassword.isEmpty() -> {
                view.showToast(R.string.creat_error_empty)
                return false
            }
            password.length < 6 || password.length > 20 || !AppConstants.containsDigitAndLetter(password) -> {

                view.showToast(R.string.error_legal_password)
                return false
            }
            !TextUtils.equals(password, rePassword) -> {
                view.showToast(R.string.error_2_match)
                return false
            }
        }
        return true
    }

    override fun submitRegistration(password: String, rePassword: String) {
        if (!validatePasswords(password, rePassword)) {
            return
        }

        // These preferences change before the network call, so they stay changed even if
        // registration fails. The email entries are removed so that only the phone is remembered.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove("lastLoginEmail")
            .remove("lastLoginPassword")
            .putString("lastLoginPhone", phone).apply()

        view.showLoading()

        val account = Account()
        account.phone = phone
        account.password = password

        val cloudService = SyncDataSource.getInstance(context)

        // The code from the previous step goes along with the new account.
        cloudService.register(lifecycleOwner, account, code, object : SingleCallback<Account>(lifecycleOwner) {
            override fun onSuccess(t: Account?) {
                view.dismissDialog()
                // The saved account is the one the server returned, not the local Account built
                // above.
                AccountManager.getInstance(context).saveAccount(t!!)
                navigateToMain()
            }

            override fun onFailure(error: ApiError) {
                view.dismissDialog()
                view.showError(error)
            }
        })

    }

    override fun restoreArguments(bundle: Bundle) {
        super.restoreArguments(bundle)

        phone = bundle.getString(PHONE_KEY)
        // A missing code becomes "", so code is always set once this method runs.
        code = bundle.getString(CODE_KEY, "")
    }

}
