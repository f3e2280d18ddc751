/*
 * Adapts BaseVoidCallback so that results reach the subclass's onSuccess() or onFailure() on the
 * main thread.
 */
package app.concurrency.callback

import android.arch.lifecycle.LifecycleOwner
import app.base.error.ApiError
import app.concurrency.AppExecutors

/**
 * Callback without result data; success and error are delivered on the main thread.
 */
abstract class VoidCallback(lifecycleOwner: LifecycleOwner) : BaseVoidCallback(lifecycleOwner) {
    abstract fun onSuccess()

    override fun dispatchSuccess() {
        // On the main thread the handler runs at once; from any other thread it is posted through
        // the shared main executor and runs on a later looper pass.
        if (AppExecutors.getInstance().isMainThread()) {
            onSuccess()
        } else {
            AppExecutors.getInstance().mainExecutor().execute { onSuccess() }
        }
    }

    abstract fun onFailure(error: ApiError)

    override fun dispatchError(error: ApiError) {
        if (AppExecutors.getInstance().isMainThread()) {
            onFailure(error)
        } else {
            AppExecutors.getInstance().mainExecutor().execute { onFailure(error) }
        }
    }

}
