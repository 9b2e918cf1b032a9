/*
 * Turns a failed API response into a failed Result that carries a PaymentException. For a
 * successful response it returns null, so the parser paired with it in
 * TapHttpParser.SdkDefaultParser decodes the payload. The type parameter only fixes the Result
 * type.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * payment call response handler
 */
class PaymentCallResponseHandler<T> : ITapHttpResponseHandler<T> {
    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>? {
        // A null response or a null success flag falls to the else branch and is reported as
        // INTERNAL_SERVER_ERROR.
        return when (response?.success) {
            // successful responses are left to the parser
            true -> null
            false -> {
                // The error body is decoded as TapHttpResponseError. A missing body, or one that
                // fails to decode, ends in the same Unknown error failure.
                val error = response?.data?.let {
                    try {
                        TapJson.json.decodeFromJsonElement<TapHttpResponseError>(it)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                }
                Result.failure(
                    if (error != null) {
                        IAPNet.handleFailedResult(error)
                    } else {
                        PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Unknown error")
                    }
                )
            }
            else -> Result.failure(PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Unknown error"))
        }
    }
}
