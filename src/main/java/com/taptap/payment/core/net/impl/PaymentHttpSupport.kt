/*
 * Network helpers: a Result-level retry with waits, and OkHttp pieces that log failed calls,
 * resend on connection errors, tag requests with a trace id and set the User-Agent.
 */
package com.taptap.payment.core.net.impl

import android.os.Build
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.delay
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Runs [block] up to 4 times until it succeeds; a failure with [code] or an IOException waits
 * first, 1 s doubling up to 2 s.
 */
internal suspend fun <T> retry(code: ErrorCode? = null, block: suspend () -> Result<T>): Result<T> {
    var delayMs = 1000L
    var last: Result<T>? = null
    repeat(4) {
        val result = block()
        val error = result.exceptionOrNull() ?: return result
        // Only a PaymentException with the given code, or an IOException, waits; other failures
        // are tried again at once.
        if ((code != null && error is PaymentException && error.code == code) || error is IOException) {
            // Four IOExceptions wait 1, 2, 2 and 2 s, the last wait coming before the fourth
            // failure is returned.
            delay(delayMs)
            delayMs = (delayMs * 2).coerceAtMost(2000L)
        }
        last = result
    }
    return last ?: Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, "Network error"))
}

/** Logs the calls that fail. */
internal class SdkEventListener : EventListener() {
    override fun callFailed(call: Call, ioe: IOException) {
        TapLogger.loge("TapPaymentHttp", "${call.request().url} failed", ioe)
    }
}

/** Sends a request again, up to twice, when the connection fails. */
internal class TapHttpRetryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var attempt = 0
        while (true) {
            try {
                return chain.proceed(chain.request())
            } catch (e: IOException) {
                // At most three sends: the third IOException is rethrown, a canceled call stops at
                // once, and HTTP error codes return as normal responses.
                if (++attempt > 2 || chain.call().isCanceled()) throw e
            }
        }
    }
}

/** Gives each request a trace id and logs its answer and time. */
internal class TapHttpTracerInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header replaces any trace id already present, so every pass gets a fresh one.
        val request = chain.request().newBuilder().header("X-Trace-Id", UUID.randomUUID().toString()).build()
        val start = System.currentTimeMillis()
        val response = chain.proceed(request)
        if (TapPaymentConfig.enableLog) {
            // The time spans the rest of the chain; when proceed throws, nothing is logged here.
            TapLogger.logd("TapPaymentHttp", "${request.method} ${request.url} ${response.code} ${System.currentTimeMillis() - start}ms")
        }
        return response
    }
}

internal class TapUserAgentInterceptor : Interceptor {
    /**
     * Replaces any User-Agent with the SDK name, Android release, brand and model.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("User-Agent", "TapPayment/4.5.5 (Android ${Build.VERSION.RELEASE}; ${Build.BRAND} ${Build.MODEL})")
            .build()
    )
}
