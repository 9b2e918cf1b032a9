/*
 * Sends the payment SDK's checkout requests (trade creation, pay info, cancel, refund, authorize,
 * payment confirmation, config and provider params) over one lazily built HTTP client. Each method
 * either builds a JSON body or issues a GET. It then wraps the request with newPaymentCall, so a
 * success is decoded into the expected bean and a failure becomes a PaymentException, and returns
 * whatever enqueueResult yields. Server error payloads are turned into an ErrorCode by
 * handleFailedResult. authorize and confirmPaid run their request inside retry keyed on
 * ORDER_NOT_APPROVED, and confirmPaid also bounds that whole loop with a timeout.
 */
package com.taptap.payment.core.net.impl

import android.text.TextUtils
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.json.TapJson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

class PaymentSDKNetImpl : IPaymentNetExternal {

    /**
     * Built once, on first use, even when several threads reach it at once.
     */
    internal val httpClient by lazy {
        createHttpClient()
    }

    /**
     * merchant_id, description and extra are always sent, with null turned into an empty string.
     * The three optional fields further down are left out entirely when empty.
     */
    override suspend fun createTrade(params: CreateTradeRequestBean): Result<CreateTradeResponseBean?> {
        val inputJson = JSONObject().apply {
            put("merchant_id", params.merchantId ?: "")
            put("reference_order_id", params.referenceOrderId)
            put("type", params.type.name)
            put("method", params.method)
            put("method_type", params.methodType)
            put(
                "price",
                try {
                    // The price is encoded to a string and parsed back into a JSONObject so that
                    // it nests as an object rather than as a quoted string. If that fails, the
                    // error is logged and null is put; org.json drops a key whose value is null,
                    // so price is then simply absent from the body.
                    JSONObject(TapJson.json.encodeToString<TapTapPriceBean>(params.price))
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            )
            put("description", params.description ?: "")
            put("extra", params.extra ?: "")
            // TextUtils.isEmpty is true for both null and "", but a whitespace-only value still
            // passes and is sent. The cancel and refund bodies use isNullOrBlank instead, which
            // also drops whitespace-only values.
            if (!TextUtils.isEmpty(params.methodHash)) {
                put("method_hash", params.methodHash)
            }
            if (!TextUtils.isEmpty(params.deviceData)) {
                put("device_data", params.deviceData)
            }
            if (!TextUtils.isEmpty(params.paramsReturnUrl)) {
                put("params_return_url", params.paramsReturnUrl)
            }
        }
        val call = httpClient.postJson("/checkout/v1/create").addBody(inputJson)
            .newPaymentCall<CreateTradeResponseBean?>()
        return call.enqueueResult()
    }

    override suspend fun getPaymentConfig(): Result<PaymentConfigBean?> {
        val call = httpClient.get("/checkout/v1/payments-config")
            .newPaymentCall<PaymentConfigBean?>()
        return call.enqueueResult()
    }

    override suspend fun queryPayInfo(params: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean?> {
        val inputJson = JSONObject().apply {
            // transaction_id is put without a check. If it is null, org.json leaves the key out
            // rather than sending a JSON null.
            put("transaction_id", params.transactionId)
            if (!TextUtils.isEmpty(params.method)) {
                put("method", params.method)
            }
            // This is a null check rather than an emptiness check, so any non-null method type,
            // even an empty one, is sent.
            if (params.methodType != null) {
                put("method_type", params.methodType)
            }
            if (!TextUtils.isEmpty(params.methodHash)) {
                put("method_hash", params.methodHash)
            }
            // The safe call makes a missing tradePaymentParams count as empty, so neither
            // device_data nor params_return_url is added.
            if (!TextUtils.isEmpty(params.tradePaymentParams?.deviceData)) {
                put(
                    "device_data",
                    params.tradePaymentParams?.deviceData
                )
            }
            if (!TextUtils.isEmpty(params.tradePaymentParams?.returnUrl)) {
                put(
                    "params_return_url",
                    params.tradePaymentParams?.returnUrl
                )
            }
        }

        val call = httpClient.postJson("/checkout/v1/pay").addBody(inputJson)
            .newPaymentCall<QueryPayInfoResponseBean?>()
        return call.enqueueResult()
    }

    override suspend fun cancel(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
    ): Result<TapTapTransaction?> {
        // Only non-blank identifiers are included. If all three are blank, the body is an empty
        // object and the request is still sent.
        val inputJson = JSONObject().apply {
            if (!merchantId.isNullOrBlank()) {
                put("merchant_id", merchantId)
            }
            if (!transactionId.isNullOrBlank()) {
                put("transaction_id", transactionId)
            }
            if (!referenceOrderId.isNullOrBlank()) {
                put("reference_order_id", referenceOrderId)
            }
        }
        val call = httpClient.postJson("/checkout/v1/cancel").addBody(inputJson)
            .newPaymentCall<TapTapTransaction?>()
        return call.enqueueResult()
    }

    override suspend fun refund(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
    ): Result<TapTapTransaction?> {
        // The body is built exactly as for cancel; only the endpoint differs.
        val inputJson = JSONObject().apply {
            if (!merchantId.isNullOrBlank()) {
                put("merchant_id", merchantId)
            }
            if (!transactionId.isNullOrBlank()) {
                put("transaction_id", transactionId)
            }
            if (!referenceOrderId.isNullOrBlank()) {
                put("reference_order_id", referenceOrderId)
            }
        }
        val call = httpClient.postJson("/checkout/v1/refund").addBody(inputJson)
            .newPaymentCall<TapTapTransaction?>()
        return call.enqueueResult()
    }

    override suspend fun getProviderParams(): Result<ProviderParamsListBean?> {
        val call = httpClient.get("/checkout/v1/params")
            .newPaymentCall<ProviderParamsListBean?>()
        return call.enqueueResult()
    }

    override suspend fun authorize(
        transactionId: String?,
        paymentNonce: String?,
    ): Result<Unit?> {
        // The lambda rebuilds the body, the call and the enqueue on every invocation, so retry can
        // run it repeatedly without reusing a consumed call. The nonce goes out under the key
        // params_nonce.
        return retry(ErrorCode.ORDER_NOT_APPROVED) {
            httpClient.postJson("/checkout/v1/authorize")
                .addBody(
                    JSONObject().apply {
                        put("transaction_id", transactionId)
                        put("params_nonce", paymentNonce)
                    }
                )
                .newPaymentCall<Unit?>()
                .enqueueResult()
        }
    }

    override suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        timeoutMs: Long,
    ): Result<TapTapTransaction> {
        // The request is rejected up front only when both identifiers are null. An empty string
        // passes this guard, and merchantId may be null.
        if ((transactionId == null) && (referenceOrderId == null)) {
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "Confirm Purchase transactionId and referenceOrderId is null"
                )
            )
        }
        // withTimeoutOrNull cancels the retry loop once timeoutMs has elapsed and returns null,
        // and the elvis turns that null into ORDER_VERIFY_ERROR. Any Result the loop finishes
        // with, including a failure, is returned as is. For example, with timeoutMs of 5000 and
        // the server still answering ORDER_NOT_APPROVED at 5 s, the caller gets the timeout
        // failure.
        return withTimeoutOrNull(timeoutMs) {
            retry(ErrorCode.ORDER_NOT_APPROVED) {
                confirmPaidRequest(merchantId, transactionId, referenceOrderId)
            }
        } ?: Result.failure(
            PaymentException(
                ErrorCode.ORDER_VERIFY_ERROR,
                "Confirm Purchase timeout",
            )
        )
    }

    /**
     * Maps the server's error string to an ErrorCode and carries the server message, or an empty
     * string when it has none. Within this class, newPaymentCall calls it only with a non-null
     * error, so the serialization message comes only from other callers passing null.
     */
    fun handleFailedResult(error: TapHttpResponseError?): Throwable {
        return if (error == null) {
            PaymentException(
                ErrorCode.INTERNAL_SERVER_ERROR,
                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
            )
        } else {
            PaymentException(
                when (error.error) {
                    "business_code_error" -> {
                        // A missing numeric code is looked up as -1. Whenever fromInt returns
                        // null, the result falls back to NETWORK_ERROR, so an unrecognised
                        // business code never yields a null ErrorCode.
                        ErrorCode.fromInt(error.code ?: -1) ?: ErrorCode.NETWORK_ERROR
                    }

                    "access_denied" -> {
                        // Unrecognised error strings, handled in the else branch below, all become
                        // INTERNAL_SERVER_ERROR.
                        ErrorCode.NOT_LOGIN
                    }

                    "invalid_time" -> {
                        ErrorCode.TIME_NOT_SYNC
                    }

                    else -> {
                        ErrorCode.INTERNAL_SERVER_ERROR
                    }
                },
                error.msg ?: "",
            )
        }
    }

    /**
     * Wraps the request in a call that maps failed responses to [PaymentException] and never retries.
     */
    inline fun <reified T> AbsTapHttpParam<*>.newPaymentCall(): TapHttpCall<T> {
        // The function must be inline with a reified T, because decodeFromJsonElement<T> needs the
        // concrete type at runtime to find its serializer.
        return TapHttpCall(
            this,
            TapHttpParser.SdkDefaultParser(
                object : ITapHttpResponseHandler<T> {
                    // Only failures produce a Result here; a successful response returns null. A
                    // null response or a null success flag falls to the else branch and is
                    // reported as an unknown internal error.
                    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>? {
                        return when (response?.success) {
                            true -> {
                                null
                            }

                            false -> {
                                // The failure payload is decoded as a TapHttpResponseError. If
                                // data is missing or decoding throws, error stays null, the
                                // exception is logged, and the generic Unknown error is used
                                // instead of handleFailedResult.
                                var error: TapHttpResponseError? = null
                                val data = response?.data
                                if (data != null) {
                                    try {
                                        error = TapJson.json.decodeFromJsonElement<TapHttpResponseError>(data)
                                    } catch (e: Exception) {
                                        TapLogger.loge("TapJson", throwable = e)
                                    }
                                }
                                Result.failure(
                                    if (error != null) {
                                        handleFailedResult(error)
                                    } else {
                                        PaymentException(
                                            ErrorCode.INTERNAL_SERVER_ERROR,
                                            "Unknown error"
                                        )
                                    }
                                )
                            }

                            else -> {
                                Result.failure(
                                    PaymentException(
                                        ErrorCode.INTERNAL_SERVER_ERROR,
                                        "Unknown error"
                                    )
                                )
                            }
                        }
                    }
                },
                { TapJson.json.decodeFromJsonElement<T>(it) }
            ),
            TapHttpRetry.NoneRetry()
        )
    }
}

/**
 * 构建供内部使用的网络请求类
 */
private fun createHttpClient(): TapHttp {
    // callTimeout caps the whole call at 31 s, one second above the 30 s read timeout. A single
    // slow read can therefore use almost the entire budget, and connecting gets at most 10 s of
    // it.
    return TapHttp().also {
        it.httpClientBuilder.callTimeout(
            31,
            TimeUnit.SECONDS
        )

        it.httpClientBuilder.connectTimeout(
            10,
            TimeUnit.SECONDS
        )
        it.httpClientBuilder.readTimeout(
            30,
            TimeUnit.SECONDS
        )
        it.httpClientBuilder.eventListener(SdkEventListener())

        // OkHttp application interceptors run in the order they are added, so the retry
        // interceptor wraps both the tracer and the user-agent interceptor.
        it.httpClientBuilder.addInterceptor(
            TapHttpRetryInterceptor()
        )
        it.httpClientBuilder.addInterceptor(
            TapHttpTracerInterceptor()
        )
        it.httpClientBuilder.addInterceptor(
            TapUserAgentInterceptor()
        )
    }
}
