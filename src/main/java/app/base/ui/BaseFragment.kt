/*
 * Abstract fragment base that calls subclass setup hooks in lifecycle order and implements UiView
 * feedback through one shared progress dialog and toasts. onCreate passes any arguments to
 * parseArguments, onCreateView inflates the layout and wires the toolbar, onViewCreated runs
 * initViews then bindEvents, and onActivityCreated runs initData. The loading and message methods
 * all funnel into setLoadingWithText, which creates the dialog lazily, and onDestroy dismisses it.
 */
package app.base.ui

import android.app.ProgressDialog
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.annotation.UiThread
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.base.R as AppResources
import app.base.error.ApiError
import app.pager.UiView
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.baselibrary.view.CustomToolbar

abstract class BaseFragment : Fragment(), UiView {
    /**
     * Shared by every loading and message call, so there is at most one instance per fragment.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Null when the layout has no titleBar view, which makes both title setters and the back
     * listener do nothing.
     */
    var toolbar: CustomToolbar? = null

    open fun navigateBack() {
        (activity as BaseActivity).finish2()
    }

    @UiThread
    fun setToolbarTitle(title: CharSequence) {
        toolbar?.setTitle(title)
    }

    // Dismisses the progress dialog if it is showing.
    @UiThread
    override fun dismissDialog() {
        // Skips when the fragment is not added, leaving any showing dialog for onDestroy to
        // dismiss.
        if (!isActive()) return
        progressDialog?.run {
            if (isShowing) {
                try {
                    dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun isActive(): Boolean {
        return isAdded
    }

    @UiThread
    override fun hideLoading() {
        dismissDialog()
    }

    // Shows a cancelable loading dialog.
    @UiThread
    override fun showLoading() {
        setLoading(true)
    }

    abstract fun getLayoutId(): Int

    abstract fun parseArguments(arguments: Bundle)

    abstract fun initData()

    abstract fun bindEvents()

    abstract fun initViews()

    @UiThread
    fun setToolbarTitle(@StringRes title: Int) {
        toolbar?.setTitle(title)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only when arguments were set, and before any view or data hook.
        this.arguments?.let {
            parseArguments(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = createContentView(inflater, container)
        toolbar = contentView.findViewById<CustomToolbar>(AppResources.id.titleBar)
        toolbar?.setNavigationOnClickListener {
            navigateBack()
        }
        return contentView
    }

    override fun onDestroy() {
        progressDialog?.takeIf { it.isShowing }?.dismiss()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initData comes later, in onActivityCreated.
        initViews()
        bindEvents()
    }

    open fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        // Uses the fragment context rather than the given inflater. attachToRoot is false because
        // the fragment manager adds the view to the container itself.
        return LayoutInflater.from(context).inflate(getLayoutId(), container, false)
    }


    @UiThread
    override fun finish2() {
        (activity as? BaseActivity)?.finish2()
    }


    @UiThread
    override fun showMessage(msg: String) {
        // Loading is passed as true, so a shown message is cancelable.
        setLoadingWithText(true, msg)
    }

    @UiThread
    override fun showMessage(@StringRes resId: Int) {
        if (!isActive()) return

        showMessage(getString(resId))

    }

    @UiThread
    override fun setLoading(loading: Boolean) {
        setLoadingWithMessage(loading, AppResources.string.progress_waiting)
    }

    @UiThread
    override fun setLoadingWithMessage(loading: Boolean, @StringRes resId: Int) {
        // getString needs an attached context, so the check comes first.
        if (!isActive()) return

        val msg = getString(resId)
        setLoadingWithText(loading, msg)
    }

    @UiThread
    override fun setLoadingWithText(loading: Boolean, msg: String) {
        if (!isActive()) return

        val progressDialog = this.progressDialog ?: ProgressDialog(context).also {
            this.progressDialog = it
        }
        // A dialog that is already showing is kept as is, so showLoading followed by
        // showMessage("Saved") still shows the waiting text.
        if (progressDialog.isShowing) {
            return
        }
        progressDialog.setMessage(msg)
        // True lets back presses and outside touches close the dialog. False still shows it, but
        // makes it non-cancelable.
        progressDialog.setCancelable(loading)
        progressDialog.setCanceledOnTouchOutside(loading)
        try {
            progressDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    @UiThread
    override fun showText(text: CharSequence) {
        if (!isActive()) return

        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    @UiThread
    override fun showError(error: ApiError) {
        if (!isActive()) return

        // Shows the error's own message as a short toast.
        Toast.makeText(context, error.getErrorMessage(), Toast.LENGTH_SHORT).show()
    }

    @UiThread
    override fun showToast(@StringRes resourceId: Int) {
        if (!isActive()) return

        Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show()
    }
}
