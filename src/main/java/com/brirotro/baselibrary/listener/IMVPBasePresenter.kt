/*
 * Declares the presenter contract for screens built on the MVP base: the lifecycle methods run
 * through their ON_* annotations once the presenter is registered as an observer of a lifecycle
 * owner, while arguments, activity results and permission results are passed in by the hosting
 * screen.
 */
package com.brirotro.baselibrary.listener

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentManager

interface IMVPBasePresenter : LifecycleObserver{
    /**
     * Nullable, so callers must handle a presenter that has no fragment manager.
     */
    val fragmentManager: FragmentManager?

    fun restoreArguments(arguments: Bundle)

    /**
     * Loads the presenter's initial data; the point in the host's startup where this runs is set
     * by the caller.
     */
    fun initData()

    /**
     * some operation about [Activity.onActivityResult] will override this method
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /**
     * @see Activity.onRequestPermissionsResult
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)


    /**
     * Each annotated method is called when the observed owner reaches the matching lifecycle
     * event.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate()

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart()

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume()

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause()

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop()

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy()
}
