/*
 * A reduced profile screen on the activity_profile_new layout that uses the same presenter choice
 * and back-navigation flow as the full profile screen. Of the presenter's view callbacks, only
 * showHint, showUserTitle, showTitle, showEmptyState and setSaveEnabled change anything on screen,
 * and the rest are empty. No listeners or text watchers are attached, so nothing needs removing in
 * onDestroy.
 */
package com.brirotro.cardiacscout.app.settings

import android.support.v7.app.AlertDialog
import android.content.Context
import android.content.Intent
import app.config2.AppConstants
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.ProfileContract
import com.brirotro.cardiacscout.presenter.BaseProfilePresenter
import com.brirotro.cardiacscout.presenter.ChineseProfilePresenter
import com.brirotro.cardiacscout.presenter.ProfilePresenter
import kotlinx.android.synthetic.main.activity_profile_new.*

class ProfileNewActivity : MVPBaseActivity<ProfileContract.Presenter>(), ProfileContract.ProfileView {

    override fun initData() {
    }

    // Back-button visibility on the toolbar follows the presenter's save state. The toolbar is
    // asserted non-null.
    override fun setSaveEnabled(enabled: Boolean) {
        toolbar!!.setShowBack(enabled)
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, ProfileNewActivity::class.java)
        }
        fun newIntent(context: Context, newRegister: Boolean): Intent {
            return Intent(context, ProfileNewActivity::class.java).apply {
                putExtra("newRegister", newRegister)
            }
        }
    }

    // Same language-based choice as ProfileActivity: ChineseProfilePresenter for Chinese,
    // ProfilePresenter otherwise.
    override fun createPresenter(): BaseProfilePresenter {
        return if (AppConstants.isChineseLanguage(this)) {
            ChineseProfilePresenter(this)
        } else {
            ProfilePresenter(this)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_profile_new
    }

    override fun initViews() {
    }

    // tvOrganization and tvUser are widgets with a subtitle, and these two callbacks fill them.
    override fun showHint( organization : String) {
        tvOrganization.setSubTitle(organization)
    }


    override fun showNameError( gender : String?) {
    }

    override fun showPhoneError( error : String?) {
    }

    override fun showBirthdayError( error: String) {
    }

    override fun showHeightError( error :String?) {
    }

    override fun showWeightError( error: String?) {
    }

    override fun showFeetError( inch: String) {
    }

    override fun showGenderError( error: String?) {

    }

    override fun showAddress(value: String) {
    }
    override fun showUserTitle( user : String) {
        tvUser.setSubTitle(user)
    }

    override fun setEditable(editable: Boolean) {
    }
    // Left empty, so the presenter is never registered as a text watcher here.
    override fun clearInputErrors() {
    }
    // Back is blocked while the presenter reports invalid input. Pending changes need the Yes
    // button of a confirmation dialog before the base navigateBack runs.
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

    override fun onBackPressed() {
        navigateBack()
    }
    override fun showMessage( firstName : String, lastName: String) {
    }

    // An empty profile closes the screen through the base class's finish2.
    override fun showEmptyState() {
        finish2()
    }

    override fun showTitle( title : String) {
        setTitle(title)
    }

    override fun showSubtitle(value: String) {
    }

    override fun showUnit(value: String) {
    }

}
