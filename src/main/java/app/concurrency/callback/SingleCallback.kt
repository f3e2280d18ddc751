package app.concurrency.callback

import android.arch.lifecycle.LifecycleOwner
import app.base.error.ApiError
import app.concurrency.AppExecutors

/**
 * Callback returning a single data object; success and error are delivered on the main thread.
 *
 * @param D model class
 */
abstract class SingleCallback<D>(lifecycleOwner: LifecycleOwner) : BaseSingleCallback<D>(lifecycleOwner) {
    abstract fun onSuccess(data: D?)

    /**
     * data may be null and is passed to onSuccess unchanged.
     */
    override fun dispatchSuccess(data: D?) {
        // On the main thread onSuccess runs inline; from other threads it is posted to the main
        // looper.
        if (AppExecutors.getInstance().isMainThread()) {
            onSuccess(data)
        } else {
            AppExecutors.getInstance().mainExecutor().execute { onSuccess(data) }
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
