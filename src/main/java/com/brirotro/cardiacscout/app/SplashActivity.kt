/*
 * Acts as the launch screen: it shows the app version, drops a repeat launcher start when the task
 * already holds other activities, then asks the Branch SDK for the link that opened the app. The
 * session callback reads organization, user, expiration and pairing values from the link params.
 * routeToLoginOrMain then sends the user to login when no account is stored, or to the main screen
 * otherwise. Each route starts the next screen and then calls finish2, so the splash does not stay
 * on the back stack.
 */
package com.brirotro.cardiacscout.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import app.ui.util.AppUtils

import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import app.account.AccountManager
import com.brirotro.cardiacscout.app.login.LoginNewActivity
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.presenter.MainPresenter

import io.branch.referral.Branch
import io.branch.referral.BranchError

import org.json.JSONObject

class SplashActivity : BaseActivity() {

    companion object {
        const val defaultOrganization = "BriroTro"

        /**
         * Builds the same launcher-shaped intent (LAUNCHER category plus ACTION_MAIN) that
         * initEvents checks, so if this intent reaches a splash that is not the task root, that
         * splash finishes at once.
         */
        public fun create(context: Context): Intent {
            val intent = Intent(context, SplashActivity::class.java)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.action = Intent.ACTION_MAIN
            return intent
        }
    }

    override fun handleExtras(bundle: Bundle) {}

    override fun initData() {}

    override fun initViews() {}

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initEvents() {
        val packageInfo = AppUtils.instance.getPackageInfo(this)

        packageInfo?.let {
            val versionTextView = findViewById<TextView>(R.id.textView)
            versionTextView.text = getString(R.string.app_version, packageInfo.versionName)
        }

        // A launcher tap while the app's task already has activities lands here; finishing returns
        // the user to that task instead of starting a second login or main flow.
        if (!isTaskRoot) {
            intent?.let {
                val intentAction = it.action
                if (it.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == intentAction) {
                    finish2()
                    return
                }
            }
        }

        handleDeepLink()
    }

    override fun onNewIntent(intent: Intent) {
        // Storing the new intent makes later reads of intent, including the link data handed to
        // Branch, see this one rather than the first.
        setIntent(intent)
    }

   private fun handleDeepLink() {


       Branch.getInstance().initSession(object : Branch.BranchReferralInitListener {
           override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {

               // Any session error falls back to plain routing with no link values.
               error?.let {
                   routeToLoginOrMain(null, null, null, null)
                   return
               }

               // params are the deep linked params associated with the link that the user clicked before showing up
               val clickBranchLink = referringParams!!.optBoolean("+clicked_branch_link")
               val firstLaunch = referringParams!!.optBoolean("+is_first_session")

               if (clickBranchLink) {

                   // Missing keys fall back one by one: a clicked link carrying only User of u1
                   // routes with the default organization constant, userID u1, and null expiration
                   // and needPair.
                   val organization = if (referringParams.has("Organization")) referringParams.getString("Organization") else defaultOrganization
                   val userID = if (referringParams.has("User")) referringParams.getString("User") else null
                   val expiration = if (referringParams.has("Expiration")) referringParams.getLong("Expiration") else null
                   val needPair =  if (referringParams.has("NeedPair")) referringParams.getBoolean("NeedPair") else null
                   routeToLoginOrMain(organization, userID, expiration, needPair)

               } else {

                   routeToLoginOrMain(null, null, null, null)
               }

           }
       }, this.intent.data, this@SplashActivity)
    }





    /**
     * Only the login path receives organization, userID and code; with a stored account only
     * needPair is passed on and the other values are dropped.
     */
    private fun routeToLoginOrMain(organization: String?, userID: String?, code: Long?, needPair: Boolean?) {
        val account = AccountManager.getCurrentAccount(this)
        if (account == null) {
            // open login screen
           openLoginScreen(organization, userID, code, needPair)
        } else {
            // go to main screen
            openMainScreen(account, needPair)

        }
    }

    private fun openMainScreen(account: Account, needPair: Boolean?) {
        AccountManager.getInstance(this).saveAccount(account)
        startActivity(MainPresenter.createIntent(this, needPair))
        this.finish2()
    }

    private fun openLoginScreen(organization: String?, userID: String?, code: Long?, needPair: Boolean?) {
        startActivity(LoginNewActivity.createIntent(this, organization, userID, code, needPair))
        this.finish2()
    }
}
