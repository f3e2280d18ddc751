package app.concurrency.callback

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import app.base.error.ApiError
import app.pager.Loader

/**
 * A Loader bound to a lifecycle owner: the outcome is handed to dispatchSuccess/dispatchError
 * only while the owner is not destroyed.
 */
abstract class BaseVoidCallback(private val lifecycleOwner: LifecycleOwner) : Loader {

    abstract fun dispatchSuccess()

    abstract fun dispatchError(error: ApiError)

    protected fun isAlive(): Boolean =
        lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED

    override fun loadMore() {
        if (isAlive()) {
            dispatchSuccess()
        }
    }

    override fun onError(error: ApiError) {
        if (isAlive()) {
            dispatchError(error)
        }
    }
}
