package app.core.common.net.builder

import okhttp3.RequestBody

/** A request carrying a ready-made body (POST). */
class StreamBuilder : RequestBuilder<StreamBuilder>() {

    private var body: RequestBody? = null

    fun body(body: RequestBody): StreamBuilder {
        this.body = body
        return this
    }

    override fun requestBody(): RequestBody? = body
}
