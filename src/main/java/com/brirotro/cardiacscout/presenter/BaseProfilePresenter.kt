/*
 * Shared logic for a profile screen: loads the signed-in account, shows its fields, validates
 * edits and saves them through SyncDataSource. restoreArguments should run before initData,
 * because newRegister decides the titles, whether editing starts enabled, whether the account is
 * refreshed from the repository and where a successful save leads. Edits go into the account field
 * and set modified, which hasChanges reports. AccountManager is updated only after a save or a
 * repository refresh. Subclasses supply the height and weight text through the abstract hooks that
 * bindProfileToView calls.
 */
package com.brirotro.cardiacscout.presenter

import android.app.DatePickerDialog
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextUtils
import android.widget.DatePicker
import app.concurrency.AppExecutors
import app.base.error.ApiError
import app.pager.ValueListener
import app.base.ui.BaseFragment
import app.ui.util.AppUtils
import app.ui.util.Clock
import app.account.AccountManager
import app.database.SyncDataSource
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.baselibrary.base.MVPBasePresenter
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.ProfileContract
import com.brirotro.cardiacscout.model.Account
import java.text.SimpleDateFormat
import java.util.Calendar

abstract class BaseProfilePresenter : MVPBasePresenter<ProfileContract.ProfileView>,
    ProfileContract.Presenter {
    companion object {
        /**
         * Suffix appended to the account id to form a per-account preference key; a successful
         * save stores false under it.
         */
        const val NEED_SET_USER_INFO_KEY = "needSetUserInfo"
    }

    /**
     * Working account edited by the screen; it is set in initData, so any method that reads it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var account: Account
    var newRegister: Boolean = false
    /**
     * Set by any text, gender or birthday edit and overwritten by setEditMode; hasChanges returns
     * it.
     */
    var modified: Boolean = false

    constructor(activity: BaseActivity) : super(activity)
    constructor(fragment: BaseFragment) : super(fragment)


    abstract fun updateIndexes()

    abstract fun updateHeightText()

    abstract fun updateWeightText()

    /**
     * Sends the working account to SyncDataSource.getAccount while a loading indicator shows; both
     * callbacks post to the main thread before touching the view.
     */
    private fun saveProfile() {
        view.showLoading()
        val repository = SyncDataSource.getInstance(context2)
        repository.getAccount(lifecycleOwner, account, object : ValueListener<Account> {
            override fun onValue(d: Account?) {
                AppExecutors.getInstance().mainThread().execute {
                    view.dismissDialog()
                    val preferences = PreferenceManager.getDefaultSharedPreferences(context2)
                    // The flag is cleared under the id of the returned account, not the working
                    // copy.
                    preferences.edit()
                        .putBoolean(d!!.accountId + NEED_SET_USER_INFO_KEY, false)
                        .apply()

                    // AccountManager receives the locally edited account, not the one the
                    // repository returned.
                    AccountManager.getInstance(context2)
                        .updateAccount(account)
                    // A new registration goes on to the pairing preparation screen and an existing
                    // profile shows a success toast; both paths then call showEmptyState.
                    if (isNewRegister()) {
                        openPairPreparePage()
                    } else {
                        view.showToast(R.string.save_success)
                    }
                    view.showEmptyState()
                }

            }

            // On failure the dialog is dismissed and the error message is shown; modified and the
            // working account are left as they were, so a later save sends the same edits.
            override fun onError(error: ApiError) {
                AppExecutors.getInstance().mainThread().execute {
                    view.dismissDialog()
                    view.showText(error.msg)
                }
            }
        })
    }

    /**
     * Builds the launch data with PairPreparePresenter.createIntent and passes the
     * new-registration flag on.
     */
    private fun openPairPreparePage() {
        val bundle = PairPreparePresenter.createIntent(
            context2,
            isNewRegister()
        )
        view.startActivity(bundle)
    }

    private fun isNewRegister(): Boolean {
        return newRegister
    }

    private fun bindProfileToView() {
        if (isNewRegister()) {
            view.showTitle(context2.getString(R.string.create_your_profile))
            view.showSubtitle(context2.getString(R.string.creat_profile))
        } else {
            view.showTitle(context2.getString(R.string.your_profile))
            view.showSubtitle(context2.getString(R.string.save_change))
        }
        view.showMessage(
            account.firstName ?: "",
            account.lastName ?: ""
        )
        view.showHint(account.organizationName ?: "")
        view.showUserTitle(account.userName ?: "")
        // Without a birth date the field is shown empty; otherwise the date is shown in the
        // default locale's date format.
        if (account.dob == null) {
            view.showUnit("")
        } else {
            val format = SimpleDateFormat.getDateInstance()
            val unit = format.format(account.dob)
            view.showUnit(unit)
        }
        // Subclass hooks render height and weight from the same working account.
        updateHeightText()
        updateWeightText()

        view.showGenderError(account.gender)
    }

    fun showBirthdayPicker() {
        val calendar = Calendar.getInstance()
        // Starts from the stored birth date or, if there is none, from Clock.now().
        calendar.timeInMillis = account.dob ?: Clock.now()
        var year = calendar[Calendar.YEAR]
        var month = calendar[Calendar.MONTH]
        var day = calendar[Calendar.DAY_OF_MONTH]
        // With no birth date the picker opens on January 1: for a current year Y it shows year
        // Y-30, month 0, day 1.
        if (account.dob == null) {
            //default dob set to 30years old
            year -= 30
            month = 0
            day = 1
        }
        val dpd = DatePickerDialog(
            context2, DatePickerDialog.THEME_HOLO_LIGHT,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(picker: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    // clear() resets every field, so the stored value is midnight at the start of
                    // the chosen day in the default time zone; monthOfYear is zero-based, like
                    // Calendar.MONTH.
                    calendar.clear()
                    calendar[Calendar.YEAR] = year
                    calendar[Calendar.MONTH] = monthOfYear
                    calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                    account.dob = calendar.timeInMillis
                    val format = SimpleDateFormat.getDateInstance()
                    val unit = format.format(account.dob)
                    view.showUnit(unit)
                    // Choosing a date counts as a change and enables editing, but nothing is saved
                    // until one of the save methods runs.
                    modified = true
                    view.setEditable(true)
                }
            }, year, month, day
        )
        dpd.show()

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * Any keystroke in a watched field marks the profile modified and enables editing; the other
     * two TextWatcher methods do nothing.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        modified = true
        view.setEditable(true)
    }

    override fun afterTextChanged(s: Editable?) {
    }

    /**
     * Stores the argument in account.gender and marks the profile modified.
     */
    override fun onPhoneChanged(phone: String) {
        modified = true
        account.gender = phone
        view.setEditable(true)
    }

    /**
     * Overwrites modified directly, so passing false hides edits made so far from hasChanges.
     */
    override fun setEditMode(isEdit: Boolean) {
        modified = isEdit
    }

    /**
     * The names reach account and are saved only if every validateNames check passes.
     */
    override fun updateName(newFirstName: String, newLastNane: String) {
        if (!validateNames(newFirstName, newLastNane)) return
        account.firstName = newFirstName
        account.lastName = newLastNane
        saveProfile()
    }

    override fun hasChanges(): Boolean {
        return modified
    }

    /**
     * Returns false for a new registration and true otherwise, whatever the fields contain.
     */
    override fun isInputValid(): Boolean {
        return !newRegister
    }

    override fun enterBirthday() {
        showBirthdayPicker()
    }

    override fun saveProfile(
        newUserName: String,
        newAge: String
    ) {
        // An empty age stops the save and shows the warning through showHeightError, and a
        // non-empty age clears it; toInt throws NumberFormatException for text that is not a whole
        // number.
        if (TextUtils.isEmpty(newAge)) {
            view.showHeightError(context2.getString(R.string.enter_age_warning))
            return
        }
        view.showHeightError(null)
        account.age = newAge.toInt()
        account.userName = newUserName
        saveProfile()
    }

    /**
     * Checks run in the order first name, last name, birth date and stop at the first failure, so
     * only that field's error is shown, while each passed check clears its own error. Example: a
     * filled first name with an empty last name clears the first-name error and returns false with
     * the last-name warning.
     */
    fun validateNames(firstName: String, lastName: String): Boolean {
        if (TextUtils.isEmpty(firstName)) {
            view.showWeightError(context2.getString(R.string.enter_first_name_warning))
            return false
        }
        view.showWeightError(null)
        if (AppUtils.containsEmoji(firstName)) {
            view.showWeightError(
                context2.getString(R.string.enter_text_contant_enmoji)
            )
            return false
        }
        view.showWeightError(null)

        if (TextUtils.isEmpty(lastName)) {
            view.showNameError(context2.getString(R.string.enter_last_name_warning))
            return false
        }
        view.showNameError(null)
        if (AppUtils.containsEmoji(lastName)) {
            view.showNameError(context2.getString(R.string.enter_text_contant_enmoji)
            )
            return false
        }
        view.showNameError(null)

        if (account.dob == null) {
            view.showPhoneError(context2.getString(R.string.enter_text_birthday_empty))
            return false
        }
        view.showPhoneError(null)

        return true
    }

    override fun initData() {
        super.initData()
        // Save shows from the start for a new registration, otherwise once something changes. A new
        // registration has no back arrow: it can only be left by saving.
        view.setEditable(isNewRegister())
        if (isNewRegister()) {
            view.setSaveEnabled(false)
        }
        // Requires a current account in AccountManager; screen edits go to the result of clone().
        account = AccountManager.getCurrentAccount(context2)!!.clone()
        bindProfileToView()

        // Only existing accounts that are not organization logins are refreshed from the
        // repository. Every path ends in clearInputErrors, which attaches the input listeners.
        if (!isNewRegister() && account.loginType != Account.LoginType.Orgranization) {
            view.showLoading()
            val repository = SyncDataSource.getInstance(context2)
            repository.findAccount(lifecycleOwner, account.accountId!!, object : ValueListener<Account> {
                override fun onValue(d: Account?) {
                    AppExecutors.getInstance().mainThread().execute {
                        view.dismissDialog()

                        // A null result keeps the local account; a value replaces it, is stored in
                        // AccountManager and is shown again.
                        d?.let {
                            account = d.clone()
                            AccountManager.getInstance(context2)
                                .updateAccount(d)
                            bindProfileToView()
                        }
                        view.clearInputErrors()
                    }

                }

                override fun onError(error: ApiError) {
                    AppExecutors.getInstance().mainThread().execute {
                        view.dismissDialog()
                        // On error the locally loaded account stays on screen.
                        view.clearInputErrors()
                    }
                }
            })
        } else {
            view.clearInputErrors()
        }
    }

    override fun restoreArguments(bundle: Bundle) {
        // A missing key is treated as an existing profile.
        newRegister = bundle.getBoolean("newRegister", false)
    }
}
