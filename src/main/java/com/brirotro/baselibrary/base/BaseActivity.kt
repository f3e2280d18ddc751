/*
 * Sets up a screen in a fixed order and gives it one shared way to show loading dialogs, toasts
 * and errors. onCreate passes intent extras, merged with any saved state, to handleExtras. It then
 * inflates the layout, binds the toolbar's navigation button to navigateBack, and runs initViews,
 * initData and initEvents. Every loading and message call ends in setLoadingWithText, which reuses
 * one lazily created ProgressDialog held in progressDialog. Most UI methods first check isActive,
 * so nothing new is shown once the activity is finishing.
 */
package com.brirotro.baselibrary.base

import android.app.ProgressDialog
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.annotation.UiThread
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import app.base.R as AppResources
import app.base.ui.ActivityStack
import app.base.error.ApiError
import app.pager.UiView
import com.brirotro.baselibrary.view.CustomToolbar

abstract class BaseActivity : AppCompatActivity(), UiView {
    /**
     * Created on first use by setLoadingWithText and reused for every later message; null until a
     * loading call runs.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Looked up by id after the layout is set, so it stays null if the layout has no titleBar
     * view, and the title and navigation setters then do nothing.
     */
    var toolbar: CustomToolbar? = null

    abstract fun getLayoutId(): Int

    open fun navigateBack() {
        finish2()
    }

    /** Leaves the app: every open screen is finished. */
    fun exit() {
        ActivityStack.getInstance().finishAllSafely()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is put back into the intent so that handleExtras receives it
        if (savedInstanceState != null) {
            intent?.putExtras(savedInstanceState)
        }
        intent?.let {
            val extras = it.extras
            if (extras != null) {
                handleExtras(extras)
            }
        }
        // Runs after handleExtras, so views from the layout are not yet available inside
        // handleExtras.
        setContentLayout()
        toolbar = findViewById(AppResources.id.titleBar)
        toolbar?.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                navigateBack()
            }

        })
        // initViews, initData and initEvents run in this order, all after the toolbar is bound.
        initViews()
        initData()
        initEvents()
    }

    open fun setContentLayout() {
        setContentView(getLayoutId())
    }

    override fun onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed before super.onDestroy.
        progressDialog?.takeIf { it.isShowing }?.dismiss()
        super.onDestroy()
    }

    abstract fun handleExtras(extras: Bundle)

    abstract fun initViews()

    abstract fun initData()

    abstract fun initEvents()

    @UiThread
    override fun setTitle(@StringRes titleId: Int) {
        toolbar?.setTitle(titleId)
    }

    @UiThread
    override fun setTitle(title: CharSequence) {
        toolbar?.setTitle(title)
    }

    fun setNavigationClickListener(l: View.OnClickListener) {
        toolbar?.setNavigationOnClickListener(l)
    }

    @UiThread
    override fun finish2() {
        finish()
    }

    override fun isActive(): Boolean {
        // Becomes false once finish has been called; the guards below use it to skip UI work on a
        // closing screen.
        return !isFinishing
    }

    @UiThread
    override fun showLoading() {
        setLoading(true)
    }

    @UiThread
    override fun showMessage(msg: String) {
        setLoadingWithText(true, msg)
    }

    @UiThread
    override fun showMessage(@StringRes msgResId: Int) {
        if (!isActive()) return
        val message = getString(msgResId)
        showMessage(message)
    }

    @UiThread
    override fun setLoading(loading: Boolean) {
        // Uses the app's default waiting text.
        setLoadingWithMessage(loading, AppResources.string.progress_waiting)
    }

    @UiThread
    override fun setLoadingWithMessage(loading: Boolean, @StringRes messageId: Int) {
        if (!isActive()) return
        val message = getString(messageId)
        setLoadingWithText(loading, message)
    }

    @UiThread
    override fun setLoadingWithText(loading: Boolean, msg: String) {
        if (!isActive()) return
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
        }
        // While a dialog is showing, a new call returns here without changing its text, so
        // showMessage("A") followed by showMessage("B") keeps "A" on screen.
        if (progressDialog?.isShowing == true) return
        progressDialog?.let {
            it.setMessage(msg)
            // The dialog can be cancelled by back or by a touch outside only when loading is true.
            it.setCancelable(loading)
            it.setCanceledOnTouchOutside(loading)
            try {
                // A failure to display is printed instead of propagating to the caller.
                it.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @UiThread
    override fun dismissDialog() {
        if (!isActive()) return
        progressDialog?.let {
            if (it.isShowing) {
                try {
                    it.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    @UiThread
    override fun showText(text: CharSequence) {
        if (!isActive()) return
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    @UiThread
    override fun showToast(@StringRes msgResId: Int) {
        if (!isActive()) return
        Toast.makeText(this, msgResId, Toast.LENGTH_SHORT).show()
    }

    @UiThread
    override fun showError(error: ApiError) {
        if (!isActive()) return
        Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_SHORT).show()
    }

}
