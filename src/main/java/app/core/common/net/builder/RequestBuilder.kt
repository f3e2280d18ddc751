/*
 * Collects the parts of a request through chained setters that return the concrete builder type.
 * build turns them into an OkHttp Request and a client, wrapped in a RequestCall together with the
 * lifecycle owner. Subclasses supply only the body, and the HTTP method follows from whether one
 * exists.
 */
package app.core.common.net.builder

import android.arch.lifecycle.LifecycleOwner
import app.base.net.callback.BaseCallback
import app.core.common.net.HttpClients
import app.core.common.net.RequestCall
import okhttp3.Call
import okhttp3.Headers
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

/**
 * What every request builder shares: base URL, path, headers, the lifecycle owner and timeouts. A
 * request with a body is sent as POST, one without as GET.
 */
abstract class RequestBuilder<B : RequestBuilder<B>> {

    private var baseUrl: String = ""
    private var path: String? = null
    private val headers = Headers.Builder()
    private var owner: LifecycleOwner? = null
    private var get = false
    private var connectTimeout = 0L
    private var readTimeout = 0L
    private var writeTimeout = 0L

    /**
     * By the class's type bound, B is the subclass itself, so this cast lets chained calls keep
     * the subclass's own setters.
     */
    @Suppress("UNCHECKED_CAST")
    private fun self(): B = this as B

    fun setBaseUrl(url: String): B {
        baseUrl = url
        return self()
    }

    /**
     * A null value is skipped, and a repeated key is added again rather than replaced.
     */
    fun addHeader(key: String, value: String?): B {
        if (value != null) {
            headers.add(key, value)
        }
        return self()
    }

    fun lifecycle(owner: LifecycleOwner?): B {
        this.owner = owner
        return self()
    }

    /** A path relative to the base URL; null leaves the base URL as the whole address. */
    fun url(url: String?): B {
        path = url
        return self()
    }

    fun get(): B {
        get = true
        return self()
    }

    fun connectTimeout(millis: Int): B {
        connectTimeout = millis.toLong()
        return self()
    }

    fun readTimeout(millis: Int): B {
        readTimeout = millis.toLong()
        return self()
    }

    fun writeTimeout(millis: Int): B {
        writeTimeout = millis.toLong()
        return self()
    }

    protected abstract fun requestBody(): RequestBody?

    private fun fullUrl(): String {
        val p = path
        // Every trailing slash of the base and every leading slash of the path are trimmed, and
        // exactly one slash joins them: "api/" with "/v1/users" gives "api/v1/users".
        if (p.isNullOrEmpty()) {
            return baseUrl
        }
        return baseUrl.trimEnd('/') + "/" + p.trimStart('/')
    }

    fun build(): RequestCall {
        // get() forces a body-less GET, even on a builder that holds a body.
        val body = if (get) null else requestBody()
        val request = Request.Builder()
            .url(fullUrl())
            .headers(headers.build())
            .method(if (body == null) "GET" else "POST", body)
            .build()
        var client = HttpClients.client
        // A timeout of 0 or less keeps the shared client's value. A derived client is built only
        // when at least one timeout is set, and OkHttp's newBuilder lets it share the shared
        // client's connection pool and dispatcher.
        if (connectTimeout > 0 || readTimeout > 0 || writeTimeout > 0) {
            val b = client.newBuilder()
            if (connectTimeout > 0) b.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            if (readTimeout > 0) b.readTimeout(readTimeout, TimeUnit.MILLISECONDS)
            if (writeTimeout > 0) b.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
            client = b.build()
        }
        return RequestCall(client, request, owner)
    }

    /**
     * Builds from the current settings and sends the request in one step.
     */
    fun <T> enqueue(callback: BaseCallback<T>): Call = build().enqueue(callback)
}
