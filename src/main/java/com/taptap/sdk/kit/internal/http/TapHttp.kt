/*
 * Builds OkHttp requests against a server address that is read from a system property on every
 * request. The path is appended to the base, query pairs are added, POST requests get a JSON body,
 * and the client id and token are attached when authorization is on. Builder sets the user agent
 * as name/version and an optional read timeout; the OkHttpClient itself is built lazily.
 */
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.http.param.TapHttpParam
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The SDK's HTTP client (OkHttp) for the store's server, whose address is the system property
 * [BASE_URL_PROPERTY]. Configure [httpClientBuilder] before the first request.
 */
class TapHttp internal constructor(
    private val userAgent: String,
    private val logEnable: Boolean,
    private val authorization: Boolean,
) {
    /**
     * The public constructor gives the "TapSDK" user agent, with logging and authorization off.
     */
    constructor() : this("TapSDK", false, false)

    val httpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()

    /**
     * One client is shared by every request of this instance and is built on first access.
     */
    internal val client: OkHttpClient by lazy { httpClientBuilder.build() }

    fun get(path: String): TapHttpParam = TapHttpParam(this, "GET", path)

    fun postJson(path: String): TapHttpParam = TapHttpParam(this, "POST", path)

    internal fun newRequest(param: AbsTapHttpParam<*>): Request {
        // Read on every request, so the base URL can change at run time; if it is unset, the
        // request fails with IOException.
        val base = System.getProperty(BASE_URL_PROPERTY)
            ?: throw IOException("$BASE_URL_PROPERTY is not set")
        val url = (base.trimEnd('/') + param.path).toHttpUrlOrNull()?.newBuilder()
            ?: throw IOException("bad URL: $base${param.path}")
        param.query.forEach { (k, v) -> url.addQueryParameter(k, v) }
        val builder = Request.Builder().url(url.build()).header("User-Agent", userAgent)
        // Only POST carries a body; a null body is sent as "{}".
        if (param.method == "POST") {
            builder.post((param.body?.toString() ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        // Headers are added only once options exist, i.e. after TapTapSdk.init; before that the
        // request goes out without them.
        if (authorization) {
            TapTapSdk.options?.let {
                builder.header("X-Client-ID", it.clientId).header("Authorization", "Bearer ${it.clientToken}")
            }
        }
        // Logged at debug level, so TapLogger.enableLog must also be on.
        if (logEnable) TapLogger.logd("TapHttp", "${param.method} ${url.build()} ${param.body ?: ""}")
        return builder.build()
    }

    /**
     * Collects the user agent parts, the logging switch, an optional read timeout and the
     * authorization flag, and applies them in build.
     */
    class Builder internal constructor(private val name: String, private val version: String) {
        private var logEnable = false
        private var readTimeoutMs: Long? = null
        private var authorization = false

        fun setLogEnable(enable: Boolean) = apply { logEnable = enable }

        fun readTimeout(ms: Long) = apply { readTimeoutMs = ms }

        /** Requests carry the app's client id and token. */
        fun enableAuthorization() = apply { authorization = true }

        /**
         * The timeout is set on the new instance's builder before its lazy client exists, so it
         * takes effect; without a timeout, OkHttp's default applies.
         */
        fun build(): TapHttp = TapHttp("$name/$version", logEnable, authorization).also { http ->
            readTimeoutMs?.let { http.httpClientBuilder.readTimeout(it, TimeUnit.MILLISECONDS) }
        }
    }

    companion object {
        /** The one setting: the base URL of the store's server, e.g. http://127.0.0.1:8080. */
        const val BASE_URL_PROPERTY = "taptap.http.baseUrl"

        @JvmStatic
        fun newBuilder(name: String, version: String): Builder = Builder(name, version)
    }
}
