/*
 * Organization and user-id login screen. Extras from createIntent are read by handleExtras into
 * fields, and initEvents then copies those fields into the input views. On sign-in,
 * checkOrganization confirms any change of organization before requestLogin runs. On success,
 * requestLogin saves the account and replaces the task with the main screen. A one-time privacy
 * agreement dialog is shown until its acceptance is stored in default shared preferences, and both
 * that dialog and the inline privacy text are built from clickable spans.
 */
package com.brirotro.cardiacscout.app.login

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.concurrency.callback.SingleCallback
import app.base.error.ApiError
import app.account.AccountManager
import app.database.SyncDataSource
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.AppWebSiteActivity
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.presenter.MainPresenter
import kotlinx.android.synthetic.main.activity_login_new.*

class LoginNewActivity : BaseActivity(), View.OnClickListener {

    companion object {
        const val EXTRA_ORGANIZATION_ID = "OrgranizationId"
        const val EXTRA_USER_ID = "UserId"
        const val EXTRA_EXPIRATION = "Expiration"
        const val EXTRA_NEED_PAIR = "NeedPair"
        const val KEY_ACCEPT_PRIVACY_POLICY = "KEY_ACCEPT_PRIVACY_POLICY"

        /**
         * Only non-empty strings and non-null values are stored as extras. An omitted organization
         * id therefore leaves the organization field editable, because handleExtras uses the key's
         * presence to set organizationLocked.
         */
        fun createIntent(
            context: Context,
            organizationId: String?,
            userId: String?,
            expiration: Long?,
            needPair: Boolean?
        ): Intent {
            val intent = Intent(context, LoginNewActivity::class.java)
            if (!organizationId.isNullOrEmpty()) {
                intent.putExtra(EXTRA_ORGANIZATION_ID, organizationId)
            }
            if (!userId.isNullOrEmpty()) {
                intent.putExtra(EXTRA_USER_ID, userId)
            }
            if (expiration != null) {
                intent.putExtra(EXTRA_EXPIRATION, expiration)
            }
            if (needPair != null) {
                intent.putExtra(EXTRA_NEED_PAIR, needPair)
            }
            return intent
        }
    }

    // Organization that requestLogin sends. checkOrganization updates it from the text field once
    // a change is accepted or matches the default.
    private var organizationName: String? = null
    private var organizationLocked: Boolean = false
    private var userId: String? = null
    private var expiration: Long? = null
    private var needPair: Boolean? = null

    var privacyDialog: AlertDialog? = null

    // Called from both dialog buttons; the isShowing check means calling it after the dialog has
    // already closed has no effect.
    private fun dismissPrivacyDialog() {
        privacyDialog?.run {
            if (isShowing) {
                dismiss()
            }
        }
    }

    // Full dialog text: content_1, then the two linked words from appendPrivacyLinks, then
    // content_5.
    private fun buildPrivacyText(): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(getText(R.string.privacy_policy_content_1))
        appendPrivacyLinks(spannableStringBuilder)
        spannableStringBuilder.append(getText(R.string.privacy_policy_content_5))
        return spannableStringBuilder
    }

    // Reads the user id from the field rather than the extra, so whatever the user typed is sent.
    private fun requestLogin() {
        userId = etUserId.text.toString().trim()
        showLoading()
        val c = Account()
        c.loginType = Account.LoginType.Orgranization
        c.organizationName = organizationName
        c.userName = userId
        SyncDataSource.factory.setContext(this@LoginNewActivity)
            .login(
                this@LoginNewActivity,
                c,
                Account.LoginType.Orgranization,
                object : SingleCallback<Account>(this@LoginNewActivity) {
                    // Saves the Account built here, not the data passed to this callback.
                    // CLEAR_TASK together with NEW_TASK removes this login screen from the back
                    // stack before the main screen starts.
                    override fun onSuccess(data: Account?) {
                        dismissDialog()
                        AccountManager.getInstance(this@LoginNewActivity)
                            .saveAccount(c)
                        val intent = MainPresenter.newIntent(this@LoginNewActivity, needPair)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        finish2()
                    }

                    override fun onFailure(error: ApiError) {
                        dismissDialog()
                        showError(error)
                    }
                })
    }

    // The preference check stops the dialog from appearing again after agreement. The isShowing
    // check stops a second dialog when initEvents runs again from onNewIntent.
    private fun showPrivacyPolicyDialog() {
        val preference = PreferenceManager.getDefaultSharedPreferences(this)
        if (preference.getBoolean(KEY_ACCEPT_PRIVACY_POLICY, false)) {
            return
        }
        if (privacyDialog?.isShowing == true) {
            return
        }
        val textView = LayoutInflater.from(this)
                .inflate(R.layout.layout_tv_dialog_text, null)
        val contentView = textView as ViewGroup
        val tvView: TextView = contentView.findViewById(R.id.tv_dialog_message)
        tvView.text = buildPrivacyText()
        // LinkMovementMethod is needed for taps to reach the ClickableSpans in the text.
        tvView.setLinksClickable(true)
        tvView.setClickable(true)
        tvView.setMovementMethod(LinkMovementMethod.getInstance())
        privacyDialog = AlertDialog
                .Builder(this)
                .setTitle(R.string.privacy_policy_user_agreement)
                .setView(contentView)
                .setPositiveButton(R.string.privacy_confirm_agree, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        PreferenceManager.getDefaultSharedPreferences(this@LoginNewActivity)
                            .edit()
                            .putBoolean(KEY_ACCEPT_PRIVACY_POLICY, true)
                            .apply()
                        dismissPrivacyDialog()
                    }
                })
                .setNegativeButton(R.string.privacy_confirm_disagree, object : DialogInterface.OnClickListener {
                    // Disagreeing closes the dialog and calls exit() without storing anything, so
                    // the dialog appears again on the next visit.
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dismissPrivacyDialog()
                        exit()
                    }
                })
                .show()
    }

    override fun initEvents() {
        // A locked organization, meaning one supplied as an extra, cannot be edited.
        etOrganizationId.setSubEnabled(!organizationLocked)
        if (organizationName.isNullOrEmpty()) {
            organizationName = "BriroTro"
        }
        etOrganizationId.setSubTitle(organizationName)
        etUserId.setSubTitle(userId)

        showPrivacyPolicyDialog()
    }

    // Losing focus passes an empty action. That only updates organizationName or shows the
    // confirmation; it never starts a login.
    override fun initData() {
        btnSignIn.setOnClickListener(this)
        tvPrivacy.setOnClickListener(this)
        tvEmailOrPhone.setOnClickListener(this)

        // Ask for confirmation when the organization was changed and the field loses focus
        etOrganizationId.setSubTitleOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    checkOrganization {}
                }
            }
        })
    }

    override fun initViews() {
        tvPrivacy.setLinksClickable(true)
        tvPrivacy.setClickable(true)
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance())
        // Only the two linked words are shown inline, without the surrounding dialog text.
        tvPrivacy.text = appendPrivacyLinks(SpannableStringBuilder())
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login_new
    }

    private var defaultOrganization: String? = null

    // Bundle.getLong and getBoolean return 0 and false when a key is absent. As a result,
    // expiration and needPair are never null after this runs, and a missing organization falls
    // back to the fixed default name.
    override fun handleExtras(bundle: Bundle) {
        organizationLocked = bundle.containsKey(EXTRA_ORGANIZATION_ID)
        defaultOrganization = bundle.getString(EXTRA_ORGANIZATION_ID, "BriroTro")
        userId = bundle.getString(EXTRA_USER_ID)
        expiration = bundle.getLong(EXTRA_EXPIRATION)
        needPair = bundle.getBoolean(EXTRA_NEED_PAIR)
        organizationName = defaultOrganization
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSignIn -> {
                // This local copy shadows the field and is used only for the emptiness check;
                // checkOrganization reads the field text again.
                val organizationName = etOrganizationId.text.toString().trim()
                if (organizationName.isEmpty()) {
                    showToast(R.string.login_error3)
                } else {
                    // Login runs at most once per click. It runs right away when true is returned,
                    // or later from the dialog's continue button when false is returned.
                    if (checkOrganization {
                                requestLogin()
                            }) {
                        requestLogin()
                    }
                }
            }
            R.id.tvEmailOrPhone -> startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    // A new intent with extras re-reads them and refreshes the views. A new intent without extras
    // leaves the current state unchanged.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        (intent.extras ?: return).let {
            handleExtras(it)
            initEvents()
        }
    }

    // Returns true when the entered organization can be used right away; otherwise asks the user
    // and runs f once the change is confirmed
    private fun checkOrganization(f: () -> Unit): Boolean {
        // Example with current "X" and default "D": entering "X" returns true; entering "D" sets
        // the name to "D" and returns true; entering "Y" shows the confirmation and returns false.
        val newOrganizationName = etOrganizationId.text.toString().trim()
        if (TextUtils.equals(organizationName, newOrganizationName)) {
            return true
        }
        if (!TextUtils.equals(newOrganizationName, defaultOrganization)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.login_error2)
                    .setNegativeButton(R.string.dialog_ota_cancel, object : DialogInterface.OnClickListener {
                        // Cancel restores the default organization in both the field and
                        // organizationName, and skips f.
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            organizationName = defaultOrganization
                            etOrganizationId.setSubTitle(defaultOrganization)
                        }
                    })
                    .setPositiveButton(R.string.continue_, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            organizationName = newOrganizationName
                            f.invoke()
                        }
                    })
                    .show()
            return false
        }
        organizationName = newOrganizationName
        return true
    }

    // Spans cover only the appended text. If the builder holds 10 characters and text has 5, each
    // span is set on 10 to 15. EXCLUSIVE_EXCLUSIVE keeps text appended later from joining these
    // spans.
    fun appendWithSpans(
        builder: SpannableStringBuilder,
        text: CharSequence,
        flags: Int,
        vararg spans: Any?
    ): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        for (span in spans) {
            builder.setSpan(span, start, builder.length, flags)
        }
        return builder
    }

    // Appends content_2 as an underlined blue link to the terms page, then plain content_3, then
    // content_4 linked to the privacy page. The builder is returned so callers can keep appending.
    private fun appendPrivacyLinks(builder: SpannableStringBuilder): SpannableStringBuilder {
        val termWord = getText(R.string.privacy_policy_content_2)
        appendWithSpans(builder, termWord, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, UnderlineSpan(), object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(AppWebSiteActivity.newIntent(this@LoginNewActivity, "https://www.vendor.example/terms"))
            }
        }, ForegroundColorSpan(Color.BLUE))

        builder.append(getText(R.string.privacy_policy_content_3))

        val privacyWord = getText(R.string.privacy_policy_content_4)
        appendWithSpans(builder, privacyWord, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, UnderlineSpan(), object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(AppWebSiteActivity.newIntent(this@LoginNewActivity, "https://www.vendor.example/privacy"))
            }
        }, ForegroundColorSpan(Color.BLUE))
        return builder
    }
}
