/*
 * Central network setup: fixed header and field key names, a bounded pool of reusable maps,
 * factories for the HttpClients builders, a table from server error codes to message resources,
 * and one shared Gson. Each create* factory except createUrlBuilder reads the token from
 * AccountManager at the moment of the call. It adds the token under the Authorization key only if
 * it is non-empty, so a builder made before sign-in carries no token header.
 */
package app.api

import android.content.Context
import android.support.v4.util.Pools
import app.core.common.net.HttpClients
import app.core.common.net.builder.HttpBuilder
import app.core.common.net.builder.HttpBuilderV2
import app.core.common.net.builder.JsonBuilder
import app.core.common.net.builder.StreamBuilder
import app.ui.util.AppUtils
import app.account.AccountManager
import app.config.AppConfig
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.brirotro.cardiacscout.R
import okhttp3.MediaType.Companion.toMediaType

object ApiConfig {

    /**
     * Readable everywhere but assignable only from inside ApiConfig.
     */
    var authorizationKey = "Authorization"
        private set
    var appNameKey = "appName"
        private set
    var appVersionKey = "appVersion"
        private set
    var platformKey = "platform"
        private set
    var osVersionKey = "osVersion"
        private set

    var deviceTokenKey = "deviceToken"
        private set

    var platformAndroid = "android"
        private set

    var appTitle = "FeverScout"
        private set

    /**
     * Keeps at most 20 idle maps for concurrent use. obtainMap clears a pooled map before
     * returning it, and creates a new HashMap when the pool is empty.
     */
    private val mapPool = Pools.SynchronizedPool<MutableMap<String, Any>>(20)

    //提供一个 map pool
    fun obtainMap(): MutableMap<String, Any> = mapPool.acquire()?.apply { clear() }
        ?: HashMap<String, Any>()

    /**
     * Stop using the map after this call, since another caller may acquire and clear it. A full
     * pool drops the map, and releasing one that is already pooled throws IllegalStateException.
     */
    fun releaseMap(map: MutableMap<String, Any>) {
        mapPool.release(map)
    }

    /**
     * Form-style builder on AppConfig.baseUrl; the header value comes from a second getToken call
     * made after the emptiness check.
     */
    fun createHttpBuilder(context: Context): HttpBuilder {
        return HttpClients.httpBuilder()
            .setBaseUrl(AppConfig.baseUrl)
            .apply {
                if (!AccountManager.getToken(context).isNullOrEmpty())
                    this.addHeader(authorizationKey, AccountManager.getToken(context))
            }
    }

    /**
     * Returns an empty string when no package info or version name is available.
     */
    fun getAppVersion(context: Context): String {
        return AppUtils.getPackageInfo(context)?.versionName ?: ""
    }

    fun createHttpBuilderV2(context: Context): HttpBuilderV2 {
        return HttpClients.httpBuilderV2()
            .setBaseUrl(AppConfig.baseUrl)
            .apply {
                if (!AccountManager.getToken(context).isNullOrEmpty())
                    this.addHeader(authorizationKey, AccountManager.getToken(context))
            }
    }

    /**
     * Adds a JSON media type with UTF-8 charset on top of the common setup.
     */
    fun createJsonHttpBuilder(context: Context): JsonBuilder {
        return HttpClients.jsonBuilder()
            .setBaseUrl(AppConfig.baseUrl)
            .setMediaType("application/json;charset=utf-8".toMediaType())
            .apply {
                if (!AccountManager.getToken(context).isNullOrEmpty())
                    this.addHeader(authorizationKey, AccountManager.getToken(context))
            }
    }


    fun createStreamBuilder(context: Context): StreamBuilder {
        return HttpClients.streamBuilder()
            .setBaseUrl(AppConfig.baseUrl)
            .apply {
                if (!AccountManager.getToken(context).isNullOrEmpty())
                    this.addHeader(authorizationKey, AccountManager.getToken(context))
            }
    }

    /**
     * The token header is still added here, so it also goes to the given host.
     */
    fun createJsonBuilderForHost(context: Context, host: String): JsonBuilder {
        return HttpClients.jsonBuilder()
            .setBaseUrl(host)
            .setMediaType("application/json;charset=utf-8".toMediaType())
            .apply {
                if (!AccountManager.getToken(context).isNullOrEmpty())
                    this.addHeader(authorizationKey, AccountManager.getToken(context))
            }
    }

    /**
     * Uses the full URL as base and never adds a token header.
     */
    fun createUrlBuilder(url: String): HttpBuilder {
        return HttpClients.httpBuilder().setBaseUrl(url)
    }

    // server error code -> message string resource
    val errorMessages: Map<Int, Int> = LinkedHashMap<Int, Int>().apply {
        // Some codes share a message: 500 and 100000 both give error_net, and 100200, 100202 and
        // 100203 reuse the texts of 100016, 100010 and 100014. An unlisted code looks up as null.
        this[500] = R.string.error_net
        this[100000] = R.string.error_net
        this[100010] = R.string.error_100010
        this[100011] = R.string.error_100011
        this[100012] = R.string.error_100012
        this[100013] = R.string.error_100013
        this[100014] = R.string.error_100014
        this[100015] = R.string.error_100015
        this[100016] = R.string.error_100016
        this[100017] = R.string.error_100017
        this[100101] = R.string.error_100101
        this[100200] = R.string.error_100016
        this[100202] = R.string.error_100010
        this[100203] = R.string.error_100014
        this[100204] = R.string.error_100204
        this[400004] = R.string.error_400004
        this[400501] = R.string.error_400501
    }

    fun getDefaultDeviceToken(context: Context): String {
        return "123456"
    }


    /**
     * Created once when ApiConfig initializes and shared by all callers. Gson instances are
     * thread-safe, so the synchronized getter only guards the field read.
     */
    @get:Synchronized
    val gson: Gson =
            GsonBuilder()
                .addSerializationExclusionStrategy(object : ExclusionStrategy {
                    // Only a field marked @Expose(serialize = false) is left out when writing
                    // JSON. Fields without @Expose are still serialized.
                    override fun shouldSkipField(f: FieldAttributes): Boolean {
                        val annotation = f.getAnnotation(Expose::class.java)
                        return annotation != null && !annotation.serialize
                    }

                    override fun shouldSkipClass(clazz: Class<*>): Boolean {
                        return false
                    }

                })
                .create()
}
