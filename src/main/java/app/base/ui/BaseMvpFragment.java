/*
 * Fragment base that forwards argument parsing, data loading, permission results and activity
 * results to a presenter built by the subclass's createPresenter. The presenter is created in
 * onCreate and added as a lifecycle observer, so it is null before then and each forwarding method
 * needs onCreate to have run. It keeps the same lazy findViewById cache as the dialog base.
 */
package app.base.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.view.View;

import com.brirotro.baselibrary.listener.IMVPBasePresenter;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class BaseMvpFragment<P extends IMVPBasePresenter> extends BaseFragment {
    public final @NotNull P getPresenter() {
        return presenter;
    }

    public final void setPresenter(@NotNull P presenter) {
        this.presenter = presenter;
    }

    public @NotNull P presenter;

    @CallSuper
    @Override
    public void parseArguments(@NotNull Bundle bundle) {
        presenter.restoreArguments(bundle);
    }

    @Override
    @CallSuper
    public void initData() {
        presenter.initData();
    }

    @Override
    @CallSuper
    public void onRequestPermissionsResult(int requestCode,
                                           @NotNull String[] permissions,
                                           @NotNull int[] grantResults) {
        // The presenter sees results before the superclass handling runs.
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    @CallSuper
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 @NotNull Intent data) {
        presenter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @NotNull
    public abstract P createPresenter();

    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any overridden method reached from that call already
        // finds a presenter.
        this.presenter = this.createPresenter();
        super.onCreate(savedInstanceState);
        // Registering requires P to be a lifecycle observer type; from here the presenter receives
        // this fragment's lifecycle events.
        getLifecycle().addObserver(presenter);
    }

    public HashMap cachedViews;

    public void clearViewCache() {
        if (cachedViews != null) {
            cachedViews.clear();
        }
    }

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
        // Clearing after the view is destroyed keeps the cache from returning views of the old
        // hierarchy once a new one is created.
        clearViewCache();
    }
}
