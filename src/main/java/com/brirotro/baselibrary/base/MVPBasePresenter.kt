/*
 * Base presenter that binds to either a BaseActivity or a BaseFragment and keeps its context,
 * view, owning activity and lifecycle owner. Each hook is an empty default for subclasses to
 * override. MVPBaseActivity calls restoreArguments, initData and the result callbacks, and
 * registers the presenter as a lifecycle observer so the annotated methods run on each matching
 * lifecycle event. fragmentManager uses the fragment's manager when a fragment host is set, and
 * otherwise the activity's support manager.
 */
package com.brirotro.baselibrary.base

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentManager
import app.pager.UiView
import app.base.ui.BaseFragment
import com.brirotro.baselibrary.listener.IMVPBasePresenter

abstract class MVPBasePresenter<V : UiView> : IMVPBasePresenter {
    var context2: Context
    var view: V
    var activity: BaseActivity
    /**
     * Null when built from an activity; set only by the fragment constructor.
     */
    var fragment: BaseFragment?
    var lifecycleOwner: LifecycleOwner

    /** The host's context, under the name most presenters read it by. */
    val context: Context
        get() = context2

    constructor(activity: BaseActivity) {
        context2 = activity
        lifecycleOwner = activity
        // The host must implement V; the generic cast is unchecked, so a mismatch fails only where
        // view is later used.
        view = activity as V
        this.activity = activity
        fragment = null
    }

    constructor(fragment: BaseFragment) {
        // Throws if the fragment is not yet attached, since its context is then null.
        context2 = fragment.context!!
        lifecycleOwner = fragment
        view = fragment as V
        // The fragment must be hosted by a BaseActivity, or this cast throws.
        activity = fragment.activity as BaseActivity
        this.fragment = fragment
    }

    override val fragmentManager: FragmentManager?
        get() {
            val fragment = fragment
            return if (fragment != null) fragment.fragmentManager else activity.supportFragmentManager
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun restoreArguments(bundle: Bundle) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

    }

    override fun initData() {

    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_CREATE)
    override fun onCreate() {
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
    override fun onStart() {

    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
    override fun onResume() {

    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_PAUSE)
    override fun onPause() {

    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
    override fun onStop() {

    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
    override fun onDestroy() {

    }

}
