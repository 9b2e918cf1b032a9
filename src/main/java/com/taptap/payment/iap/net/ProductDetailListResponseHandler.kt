/*
 * Maps a failed product list response to a failed Result and returns null on success, which leaves
 * the payload to a parser such as ProductDetailListParser. Its branches match
 * PaymentCallResponseHandler, but its result type is fixed to ProductDetailListBean.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

class ProductDetailListResponseHandler : ITapHttpResponseHandler<ProductDetailListBean> {
    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<ProductDetailListBean>? {
        // There are three outcomes: true gives null, false decodes the error body, and a null
        // response or a null flag gives INTERNAL_SERVER_ERROR.
        return when (response?.success) {
            // successful responses are left to the parser
            true -> null
            false -> {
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
                        // A decoded error body is converted by IAPNet.handleFailedResult. A body
                        // that is absent or fails to decode is logged and reported as Unknown
                        // error.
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
