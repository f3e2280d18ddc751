/*
 * Base dialog fragment implementing UiView's feedback calls: toasts, a lazily created
 * ProgressDialog and error text, each gated by isActive so nothing is shown once the fragment is
 * no longer added. The progress calls funnel from showMessage and setLoading down to
 * setLoadingWithText, which owns the single ProgressDialog and shows it only when it is not
 * already showing. onCreate hands non-null arguments to the subclass, and a per-view cache of
 * findViewById results is emptied in onDestroyView.
 */
package app.base.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Toast;

import app.base.R;
import app.base.error.ApiError;
import app.pager.UiView;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseDialogFragment extends DialogFragment implements UiView {

	@Nullable
	public ProgressDialog progressDialog;

	public final @Nullable ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * Called from onCreate only when getArguments is non-null, so implementations may assume a
	 * bundle.
	 */
	public abstract void handleArguments(@NotNull Bundle args);

	@Override
	public void hideLoading() {
		dismissDialog();
	}

	@Override
	@UiThread
	public void showToast(@StringRes int msg) {
		if (!isActive()) {
			return;
		}
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	@UiThread
	public void showLoading() {
		if (!isActive()) {
			return;
		}
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean isActive() {
		return isAdded();
	}

	@Override
	@UiThread
	public void dismissDialog() {
		setLoading(true);
	}

	@Override
	public void onCreate(@Nullable Bundle savdInstanceState) {
		super.onCreate(savdInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			handleArguments(bundle);
		}
	}

	@Override
	public void onDestroy() {
		// Dismissing here keeps a visible progress dialog from outliving the fragment.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	public final void setProgressDialog(@Nullable ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	@Override
	@UiThread
	public void showMessage(@NotNull String msg) {
		setLoadingWithText(true, msg);
	}

	@Override
	@UiThread
	public void showMessage(@StringRes int msg) {
		if (!isActive()) {
			return;
		}
		String _msg = getString(msg);
		showMessage(_msg);
	}

	@Override
	@UiThread
	public void setLoading(boolean cancelable) {
		setLoadingWithMessage(cancelable, R.string.progress_waiting);
	}

	@Override
	@UiThread
	public void setLoadingWithMessage(boolean cancelable,
									  @StringRes int msg) {
		// Checked before getString, which needs the fragment attached to a context.
		if (!isActive()) {
			return;
		}
		String _msg = getString(msg);
		setLoadingWithText(cancelable, _msg);
	}

	@Override
	@UiThread
	public void setLoadingWithText(boolean cancelable, @NotNull String msg) {
		if (!isActive()) {
			return;
		}
		// Created once with the current context and reused by later calls, so message and
		// cancelable are reapplied each time.
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(getContext());
		}

		// A showing dialog keeps its old text; calling again with a new message does not update
		// it.
		if (this.progressDialog.isShowing()) {
			return;
		}
		ProgressDialog p = this.progressDialog;
		p.setMessage(msg);
		p.setCancelable(cancelable);
		p.setCanceledOnTouchOutside(cancelable);
		// Any exception from show is printed and not rethrown.
		try {
			p.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	@UiThread
	public void showText(@NotNull CharSequence text) {
		if (!isActive()) {
			return;
		}
		Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
	}

	@Override
	@UiThread
	public void showError(@NotNull ApiError error) {
		if (!isActive()) {
			return;
		}
		Toast.makeText(getContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
	}

	public HashMap cachedViews;

	public void clearViewCache() {
		if (cachedViews != null) {
			cachedViews.clear();
		}
	}

	/**
	 * Looks up resId in the root view once and memoizes it by boxed id; returns null without
	 * caching while getView is null, and a lookup that found nothing is stored as null and retried
	 * on the next call.
	 */
	public View getCachedView(int resId) {
		if (cachedViews == null) {
			cachedViews = new HashMap();
		}
		View view = (View) cachedViews.get(resId);
		if (view == null) {
			View rootView = this.getView();
			if (rootView == null) {
				return null;
			}
			view = rootView.findViewById(resId);
			cachedViews.put(resId, view);
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clearViewCache();
	}

}
