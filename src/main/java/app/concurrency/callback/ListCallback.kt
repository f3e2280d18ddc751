package app.concurrency.callback

import android.arch.lifecycle.LifecycleOwner
import app.base.error.ApiError
import app.concurrency.AppExecutors

/**
 * Callback returning a list of data objects; success and error are delivered on the main thread.
 *
 * @param D model class
 */
abstract class ListCallback<D>(lifecycleOwner: LifecycleOwner) : BaseListCallback<D>(lifecycleOwner) {
    abstract fun onSuccess(data: List<D>)

    /**
     * On the main thread the list is delivered before this returns; elsewhere it is posted to the
     * main looper and delivered later.
     */
    override fun dispatchSuccess(response: List<D>) {
        if (AppExecutors.getInstance().isMainThread()) {
            onSuccess(response)
        } else {
            AppExecutors.getInstance().mainExecutor().execute { onSuccess(response) }
        }
    }

    abstract fun onFailure(error: ApiError)

    /**
     * Errors follow the same main-thread rule as success.
     */
    override fun dispatchError(error: ApiError) {
        if (AppExecutors.getInstance().isMainThread()) {
            onFailure(error)
        } else {
            AppExecutors.getInstance().mainExecutor().execute { onFailure(error) }
        }
    }


}
