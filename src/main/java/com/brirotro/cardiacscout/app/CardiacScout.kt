/*
 * Sets up the process on start: turns app logging off, starts crash reporting as a non-development
 * device, registers the application with ActivityStack, applies the log flag to LogManager and
 * initialises Branch.
 */
package com.brirotro.cardiacscout.app

import android.support.multidex.MultiDexApplication
import com.tencent.bugly.crashreport.CrashReport
import io.branch.referral.Branch
import com.brirotro.baselibrary.log.LogManager
import app.base.ui.ActivityStack
import app.config2.AppConstants

class CardiacScout : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        AppConstants.setLogEnabled(false)
        CrashReport.setIsDevelopmentDevice(applicationContext, false)
        CrashReport.initCrashReport(applicationContext)
        ActivityStack.getInstance().register(this)
        // Reads the flag set at the start of onCreate, so the two steps must stay in this order.
        LogManager.getInstance().setLogEnabled(AppConstants.getLogEnabled())
        Branch.getAutoInstance(this)
    }

}
