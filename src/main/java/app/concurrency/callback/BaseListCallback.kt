package app.concurrency.callback

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import app.base.error.ApiError
import app.pager.ListListener

/**
 * A ListListener bound to a lifecycle owner: the list or error is handed to
 * dispatchSuccess/dispatchError only while the owner is not destroyed.
 */
abstract class BaseListCallback<D>(private val lifecycleOwner: LifecycleOwner) : ListListener<D> {

    abstract fun dispatchSuccess(response: List<D>)

    abstract fun dispatchError(error: ApiError)

    protected fun isAlive(): Boolean =
        lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED

    override fun onList(list: List<D>) {
        if (isAlive()) {
            dispatchSuccess(list)
        }
    }

    override fun onError(error: ApiError) {
        if (isAlive()) {
            dispatchError(error)
        }
    }
}
