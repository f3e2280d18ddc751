/*
 * Consent step before account creation. Each of two lines shows a shared "by clicking" prefix
 * followed by a green, tappable document name, which opens AcceptWebSiteActivity for a result with
 * request code 100 for terms or 101 for privacy. A RESULT_OK return ticks the matching checkbox.
 * Proceed needs both boxes ticked, then forwards the account extra to phone or email account
 * creation depending on the app language, and blanks the extra if it doesn't fit the expected
 * format.
 */
package com.brirotro.cardiacscout.app.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import app.config2.AppConstants
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.presenter.CreateAccountByPhonePresenter
import com.brirotro.cardiacscout.presenter.CreateAccountPresenter
import kotlinx.android.synthetic.main.activity_terms_conditions.*

class TermsConditionsActivity : BaseActivity() {

    override fun initEvents() {

    }

    override fun handleExtras(extras: Bundle) {

    }

    override fun initData() {
        btnProceed.setOnClickListener({ proceedToCreateAccount() })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_terms_conditions
    }

    // Each call appends the document name to the shared prefix, so the link span covers only that
    // name.
    override fun initViews() {
        var string = getString(R.string.terms_and_conditions)
        linkifyTerms(string, tvTerms)
        string = getString(R.string.privacy_policy)
        linkifyTerms(string, tvPrivacy)
    }

    // Both checks show the same error message, so the user isn't told which box is unticked.
    private fun proceedToCreateAccount() {
        if (!cbTerms.isChecked) {
            showToast(R.string.terms_conditions_error)
            return
        }
        if (!cbPrivacy.isChecked) {
            showToast(R.string.terms_conditions_error)
            return
        }
        if (AppConstants.isChineseLanguage(this)){
            var account =intent.getStringExtra(EXTRA_ACCOUNT)
            // An absent account, or one that fails Patterns.PHONE, is replaced with an empty
            // string; for example, "abc" becomes "".
            if (account == null ||  !Patterns.PHONE.matcher(account).matches()){
                account = ""
            }
            startActivity(CreateAccountByPhonePresenter.createIntent(this, account))
        }else {
            var account =intent.getStringExtra(EXTRA_ACCOUNT)
            if (account == null ||  !Patterns.EMAIL_ADDRESS.matcher(account).matches()){
                account = ""
            }
            startActivity(CreateAccountPresenter.createIntent(this, account))
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100: terms page accepted, 101: privacy page accepted
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                cbTerms.isChecked = true
            } else if (requestCode == 101) {
                cbPrivacy.isChecked = true
            }
        }
    }


    private fun linkifyTerms(string: String, view: TextView) {
        val text = getString(R.string.by_clicking) + string

        val ss = SpannableString(text)

        // Opens the matching document page depending on which text view was tapped
        val clickableSpan1 = object : URLSpan("") {
            // The URLSpan has an empty URL and is used only for its clickable behaviour; because
            // onClick is overridden without calling super, no URL is opened, and the tapped widget
            // picks the document and the request code.
            override fun onClick(widget: View?) {
                if (widget == tvTerms) {
                    startActivityForResult(AcceptWebSiteActivity.newIntent(this@TermsConditionsActivity, AcceptWebSiteActivity.termsType), 100)
                } else if (widget == tvPrivacy) {
                    startActivityForResult(AcceptWebSiteActivity.newIntent(this@TermsConditionsActivity, AcceptWebSiteActivity.privacyType), 101)
                }
            }
        }

        // The span starts at the first occurrence of the name and runs to the end of the text; for
        // example, a 10-character prefix and an 8-character name give the range 10 to 18.
        ss.setSpan(clickableSpan1, text.indexOf(string), text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        val colorSpan = ForegroundColorSpan(ContextCompat.getColor(this, R.color.green_main))
        // Uses the same range as the click span, so exactly the link text turns green.
        ss.setSpan(colorSpan, text.indexOf(string), text.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

        // LinkMovementMethod lets the span receive taps; the transparent highlight hides the
        // selection colour shown while the link is pressed.
        view.movementMethod = LinkMovementMethod.getInstance()
        view.highlightColor = ContextCompat.getColor(this, android.R.color.transparent)
        view.text = ss

    }


    companion object {
        /**
         * createIntent and proceedToCreateAccount both use this key, so the account written here
         * is read back there.
         */
        const val EXTRA_ACCOUNT="account"
        fun createIntent(context: Context,account: String): Intent {
            val intent = Intent(context, TermsConditionsActivity::class.java);
            intent.putExtra(EXTRA_ACCOUNT,account)
            return intent
        }
    }
}
