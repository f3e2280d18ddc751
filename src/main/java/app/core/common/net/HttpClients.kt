package app.core.common.net

import app.core.common.net.builder.HttpBuilder
import app.core.common.net.builder.HttpBuilderV2
import app.core.common.net.builder.JsonBuilder
import app.core.common.net.builder.StreamBuilder
import okhttp3.OkHttpClient

/**
 * Entry point of the HTTP layer: one shared OkHttpClient and a fresh request builder per call.
 */
object HttpClients {

    val client: OkHttpClient by lazy { OkHttpClient() }

    @JvmStatic
    fun httpBuilder(): HttpBuilder = HttpBuilder()

    @JvmStatic
    fun httpBuilderV2(): HttpBuilderV2 = HttpBuilderV2()

    @JvmStatic
    fun jsonBuilder(): JsonBuilder = JsonBuilder()

    @JvmStatic
    fun streamBuilder(): StreamBuilder = StreamBuilder()
}
