package app.concurrency.callback

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import app.base.error.ApiError
import app.pager.ValueListener

/**
 * A ValueListener bound to a lifecycle owner: the value or error is handed to
 * dispatchSuccess/dispatchError only while the owner is not destroyed.
 */
abstract class BaseSingleCallback<D>(private val lifecycleOwner: LifecycleOwner) : ValueListener<D> {

    abstract fun dispatchSuccess(data: D?)

    abstract fun dispatchError(error: ApiError)

    protected fun isAlive(): Boolean =
        lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED

    override fun onValue(value: D?) {
        if (isAlive()) {
            dispatchSuccess(value)
        }
    }

    override fun onError(error: ApiError) {
        if (isAlive()) {
            dispatchError(error)
        }
    }
}
