/*
 * Declares the two halves of a profile-editing screen: a view that shows field values, per-field
 * errors, units, hints and edit state, and a presenter that receives names, phone input, picker
 * and birthday requests and saves. The presenter is also a TextWatcher, so it can be attached
 * directly to text fields to hear each edit.
 */
package com.brirotro.cardiacscout.contract

import android.text.TextWatcher
import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter

interface ProfileContract {
    interface ProfileView : UiView {
        fun showMessage(title: String, message: String)
        /**
         * Name, phone, height, weight and gender errors take String?, while birthday and feet
         * errors require a non-null String.
         */
        fun showNameError(stringRes: String?)
        fun showUserTitle(user: String)
        fun showPhoneError(error: String?)
        fun showBirthdayError(error: String)
        fun showHeightError(error: String?)
        fun showWeightError(error: String?)
        fun showGenderError(error: String?)
        fun showFeetError(inch: String)
        fun clearInputErrors()

        fun setEditable(editable: Boolean)
        fun setSaveEnabled(enabled: Boolean)
        fun showEmptyState()
        fun showTitle(title: String)
        fun showSubtitle(subtitle: String)
        fun showAddress(address: String)

        fun showUnit(unit: String)
        fun showHint(hint: String)
    }

    /**
     * Extending TextWatcher means an implementation must also supply beforeTextChanged,
     * onTextChanged and afterTextChanged.
     */
    interface Presenter : IMVPBasePresenter, TextWatcher {
        fun showHeightPicker()
        fun updateName(firstName: String, lastName: String)
        fun saveProfile(firstName: String, lastName: String)
        fun setEditMode(editable: Boolean)
        fun showWeightPicker()
        fun isInputValid(): Boolean
        fun enterBirthday()
        fun hasChanges(): Boolean
        fun onPhoneChanged(phone: String)
    }
}
