/*
 * Runs a built OkHttp request asynchronously and drives a BaseCallback from OkHttp's worker
 * thread. A response is parsed in two steps, and a transport failure or an IOException while
 * parsing becomes an ApiError. The owner check guards each step, so work stops once the owner is
 * destroyed, but onFinish ends every outcome.
 */
package app.core.common.net

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import app.base.error.ApiError
import app.base.net.callback.BaseCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * A built request. enqueue runs it on OkHttp's dispatcher and hands the response to the callback
 * there; nothing reaches a callback whose lifecycle owner has been destroyed, but onFinish always
 * runs.
 */
class RequestCall(private val client: OkHttpClient, val request: Request, private val owner: LifecycleOwner?) {

    /**
     * With no owner, the call is never suppressed.
     */
    private fun isAlive(): Boolean =
        owner == null || owner.lifecycle.currentState != Lifecycle.State.DESTROYED

    fun <T> enqueue(callback: BaseCallback<T>): Call {
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                try {
                    if (isAlive()) {
                        callback.handleError(ApiError(callback.getContext()))
                    }
                } finally {
                    callback.onFinish()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response, and with it the body stream, whatever the parse
                    // does.
                    response.use {
                        if (isAlive()) {
                            val value = callback.parseResponse(it)
                            // The owner is checked again because parsing can take long, as a
                            // download does, and the owner may be destroyed meanwhile. A null
                            // value means the first step already reported an error.
                            if (value != null && isAlive()) {
                                callback.parseResponse(value)
                            }
                        }
                    }
                } catch (e: IOException) {
                    if (isAlive()) {
                        callback.handleError(ApiError(callback.getContext()))
                    }
                } finally {
                    callback.onFinish()
                }
            }
        })
        // The returned Call lets the caller cancel the request.
        return call
    }
}
