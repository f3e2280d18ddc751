/*
 * Builds a POST whose body is a JSON string, sent as UTF-8 JSON unless setMediaType replaces the
 * type.
 */
package app.core.common.net.builder

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** A request carrying a JSON text body (POST). */
class JsonBuilder : RequestBuilder<JsonBuilder>() {

    private var mediaType: MediaType = "application/json;charset=utf-8".toMediaType()
    private var json: String? = null

    fun setMediaType(mediaType: MediaType): JsonBuilder {
        this.mediaType = mediaType
        return this
    }

    fun body(json: String): JsonBuilder {
        this.json = json
        return this
    }

    /**
     * Without a call to body this returns null, so RequestBuilder sends the request as GET.
     */
    override fun requestBody(): RequestBody? = json?.toRequestBody(mediaType)
}
