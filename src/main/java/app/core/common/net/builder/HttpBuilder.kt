package app.core.common.net.builder

import okhttp3.RequestBody

/** A plain request without a body (GET). */
class HttpBuilder : RequestBuilder<HttpBuilder>() {
    override fun requestBody(): RequestBody? = null
}
