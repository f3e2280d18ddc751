/*
 * Describes what a screen offers to the code driving it: an activity check, loading state, text,
 * messages, toasts and ApiError display, starting activities and finishing. Most methods carry
 * @UiThread, so callers are expected to invoke them on the main thread. hideLoading() has a
 * default body, so implementers need only supply dismissDialog() for it to work.
 */
package app.pager

import android.content.Intent
import android.os.Bundle
import android.support.annotation.RequiresPermission
import android.support.annotation.StringRes
import android.support.annotation.UiThread
import app.base.error.ApiError

interface UiView {
    fun isActive(): Boolean

    @UiThread
    fun showLoading()

    @UiThread
    fun setLoading(loading: Boolean)

    @UiThread
    fun setLoadingWithText(loading: Boolean, message: String)

    @UiThread
    fun setLoadingWithMessage(loading: Boolean, @StringRes message: Int)

    /**
     * The default body calls dismissDialog() to hide the loading indicator.
     * Implementers may override it.
     */
    fun hideLoading() {
        dismissDialog()
    }

    @UiThread
    fun showText(text: CharSequence)

    @UiThread
    fun showMessage(message: String)

    @UiThread
    fun showMessage(@StringRes message: Int)

    /**
     * toast show Error
     */
    @UiThread
    fun showError(error: ApiError)

    @UiThread
    fun startActivity(intent: Intent)

    @UiThread
    fun startActivityForResult(@RequiresPermission intent: Intent, requestCode: Int)

    @UiThread
    fun startActivityForResult(@RequiresPermission intent: Intent, requestCode: Int, options: Bundle?)

    @UiThread
    fun finish2()

    @UiThread
    fun showToast(@StringRes message: Int)

    @UiThread
    fun dismissDialog()
}
