package app.core.common.net.builder

import okhttp3.RequestBody

/** A plain request without a body (GET), built like HttpBuilder. */
class HttpBuilderV2 : RequestBuilder<HttpBuilderV2>() {
    override fun requestBody(): RequestBody? = null
}
