/*
 * Shows a user's profile (two name fields, birthday, height, weight, gender) and hands all logic
 * to a presenter chosen by whether the app language is Chinese. The base activity's hooks wire
 * hints and click listeners, and the presenter calls back through the view methods to fill widgets
 * and show errors. In Chinese mode the two name fields swap roles in hints, saving and
 * showMessage, so etFirstName holds the family name there. The presenter is added as a text
 * watcher on both name fields in clearInputErrors and removed in onDestroy. Back navigation asks
 * the presenter for validity and pending changes first.
 */
package com.brirotro.cardiacscout.app.settings

import android.support.v7.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import app.config2.AppConstants
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.ProfileContract
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.presenter.BaseProfilePresenter
import com.brirotro.cardiacscout.presenter.ChineseProfilePresenter
import com.brirotro.cardiacscout.presenter.ProfilePresenter
import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : MVPBaseActivity<ProfileContract.Presenter>(), ProfileContract.ProfileView {

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, ProfileActivity::class.java)
        }
        /**
         * Same target as the one-argument form, plus a boolean extra under the key "newRegister".
         */
        fun newIntent(context: Context, newRegister: Boolean): Intent {
            return Intent(context, ProfileActivity::class.java).apply {
                putExtra("newRegister", newRegister)
            }
        }
    }

    // Chinese app language gets ChineseProfilePresenter and any other language gets
    // ProfilePresenter; both are returned as BaseProfilePresenter.
    override fun createPresenter(): BaseProfilePresenter {
        return if (AppConstants.isChineseLanguage(this)) {
             ChineseProfilePresenter(this)
        } else {
             ProfilePresenter(this)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_profile
    }

    override fun initViews() {

    }
    override fun initEvents() {
        super.initEvents()
        // In Chinese the family name comes first, so the top field etFirstName gets the
        // family-name hint and etFamilyName gets the first-name hint.
        if (AppConstants.isChineseLanguage(this)) {
            etFirstName.setHint(R.string.family_name)
            etFamilyName.setHint(R.string.first_name)
        } else {
            etFirstName.setHint(R.string.first_name)
            etFamilyName.setHint(R.string.family_name)
        }
    }
    override fun initData() {
        tvBirthday.setOnClickListener { presenter.enterBirthday() }
        tvHeight.setOnClickListener { presenter.showHeightPicker() }
        tvWeight.setOnClickListener { presenter.showWeightPicker() }

        // Whichever field carries the first-name hint goes first, so updateName always receives
        // (first name, family name). In Chinese mode that means etFamilyName's text is passed
        // first. Both values are trimmed, so whitespace-only input arrives as an empty string.
        btSave.setOnClickListener {
            if (AppConstants.isChineseLanguage(this)) {
                presenter.updateName(etFamilyName.text.toString().trim(), etFirstName.text.toString().trim())
            } else {
                presenter.updateName(etFirstName.text.toString().trim(), etFamilyName.text.toString().trim())
            }
        }
    }

    // Only the male and female radio ids are mapped to Account gender constants for the presenter,
    // and any other checked id is ignored.
    override fun clearInputErrors() {
        etFirstName.addTextChangedListener(presenter)
        etFamilyName.addTextChangedListener(presenter)
        rg.setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
            when (checkedId) {
                R.id.rbMale -> {
                    presenter.onPhoneChanged(Account.GENDER_MALE)
                }
                R.id.rbFemale -> {
                    presenter.onPhoneChanged(Account.GENDER_FEMALE)
                }
            }
        }
    }

    // If the presenter reports invalid input, nothing happens and the user stays on the screen. If
    // there are changes, leaving needs the dialog's Yes button, while No only closes the dialog.
    override fun navigateBack() {
        if (presenter.isInputValid()) {
            if (presenter.hasChanges()) {
                AlertDialog.Builder(this)
                        .setMessage(R.string.save_exit_dialog_message)
                        .setPositiveButton(R.string.save_exit_dialog_yes, { dialog, which ->
                            super.navigateBack()
                        })
                        .setNegativeButton(R.string.save_exit_dialog_no, null)
                        .show()
            } else {
                super.navigateBack()
            }
        }
    }

    override fun setEditable(editable: Boolean) {
        if (editable) {
            btSave.visibility = View.VISIBLE
            tv.visibility = View.VISIBLE
        } else {
            btSave.visibility = View.GONE
            tv.visibility = View.GONE
        }
    }

    // toolbar is asserted non-null, so this throws if the layout has no toolbar.
    override fun setSaveEnabled(enabled: Boolean) {
        toolbar!!.setShowBack(enabled)
    }

    // Routes the hardware back key through the same validation and confirmation as navigateBack,
    // without calling super.onBackPressed.
    override fun onBackPressed() {
        navigateBack()
    }

    override fun showUserTitle( user : String) {
    }

    override fun showHint( organization : String) {
    }
    // Pairs with the listener registration in clearInputErrors.
    override fun onDestroy() {
        super.onDestroy()
        etFirstName.removeTextChangedListener(presenter)
        etFamilyName.removeTextChangedListener(presenter)
    }

    // Mirror of the save mapping: in Chinese mode lastName goes into the top field and firstName
    // into the lower one.
    override fun showMessage( firstName : String, lastName: String) {
        if (AppConstants.isChineseLanguage(this)) {
            etFirstName.setText(lastName)
            etFamilyName.setText(firstName)
        } else {
            etFirstName.setText(firstName)
            etFamilyName.setText(lastName)
        }
    }

    override fun showEmptyState() {
        finish2()
    }

    override fun showTitle( title : String) {
        setTitle(title)
    }

    override fun showSubtitle(value: String) {
        btSave.text = value
    }

    override fun showUnit(value: String) {
        tvBirthday.text = value
    }

    // Presenter callbacks from here down write into these specific widgets as they stand, for
    // example showNameError sets the error on etFamilyName.
    override fun showNameError( gender : String?) {
        etFamilyName.error = gender
    }

    override fun showPhoneError( error : String?) {
        tvBirthday.error = error
    }

    override fun showBirthdayError( value: String) {
        tvHeight.text = value
    }

    override fun showHeightError( error :String?) {

    }

    override fun showWeightError( error: String?) {
        etFirstName.error = error
    }

    override fun showFeetError( inch: String) {
    }

    // Checking a button fires rg's checked-change listener, if clearInputErrors has set one, which
    // reports the gender back to the presenter. null and unknown values leave the selection
    // unchanged.
    override fun showGenderError( error: String?) {
        when (error) {
            Account.GENDER_MALE -> {
                rg.check(R.id.rbMale)
            }
            Account.GENDER_FEMALE -> {
                rg.check(R.id.rbFemale)
            }
        }
    }
    override fun showAddress(value: String) {
        tvWeight.text = value
    }
}
