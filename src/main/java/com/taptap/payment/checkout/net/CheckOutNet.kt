/*
 * Sends the checkout request to the payments endpoint and turns the reply into a Result holding a
 * CheckoutBean or a PaymentException. checkout builds a JSON body from the params and skips empty
 * or null fields. It runs the body through newPaymentCall, which pairs a response handler with a
 * data parser and uses the NoneRetry policy. Successful responses pass to the parser, which
 * decodes the data into the requested type. For failed responses, the data is decoded as
 * TapHttpResponseError and mapped to an error code by handleFailedResult. Every request goes
 * through the single lazily built httpClient.
 */
package com.taptap.payment.checkout.net

import android.text.TextUtils

import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.config.TapPaymentConfig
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

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

import org.json.JSONObject

object CheckOutNet {

    /**
     * Built once, on first use, so enableLog is read once and later changes are not applied.
     */
    val httpClient: TapHttp by lazy {
        TapHttp.newBuilder("TapPayment", "4.5.5")
            .setLogEnable(TapPaymentConfig.enableLog)
            .enableAuthorization()
            .build()
    }

    /**
     * params may be null. Then every optional field is left out, and type is put with a null
     * value, which org.json's put treats as removing the key.
     */
    suspend fun checkout(params: TapTapCheckOutParams?): Result<CheckoutBean> {
        return httpClient.postJson("/checkout/v1/payments")
            .addBody(JSONObject().apply {
                // TextUtils.isEmpty is true for both null and "", so a merchantId of null or ""
                // leaves merchant_id out. The ?: "" only satisfies the nullable parameter type.
                if (!TextUtils.isEmpty(params?.merchantId)) {
                    put("merchant_id", params?.merchantId ?: "")
                }
                if (!TextUtils.isEmpty(params?.referenceOrderId)) {
                    put("reference_order_id", params?.referenceOrderId ?: "")
                }
                if (!TextUtils.isEmpty(params?.extra)) {
                    put("extra", params?.extra ?: "")
                }
                if (!TextUtils.isEmpty(params?.description)) {
                    put(
                        "description",
                        params?.description ?: ""
                    )
                }
                val priceBean = params?.totalPrice
                if (priceBean != null) {
                    // The price is encoded to a JSON string and parsed back into a JSONObject, so
                    // it nests as an object rather than as a quoted string.
                    put(
                        "price", JSONObject(
                            try {
                                TapJson.json
                                    .encodeToString(priceBean)
                            } catch (e: Exception) {
                                TapLogger.loge("TapJson", throwable = e)
                                null
                            }
                                ?: ""
                        )
                    )
                }
                // The single is-branch adds goods_detail only when goodsDetail is a non-null
                // TapTapGoodsDetail. Any other value adds nothing.
                when (params?.goodsDetail) {
                    is TapTapGoodsDetail -> {
                        put(
                            "goods_detail", JSONObject(
                                try {
                                    TapJson.json
                                        .encodeToString(
                                            params?.goodsDetail
                                        )
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", throwable = e)
                                    null
                                }
                                    ?: ""
                            )
                        )
                    }
                }
                // Sends the name of businessType. When businessType is null, the value is null, so
                // the type key is absent from the body.
                put("type", params?.businessType?.name)
            })
            .newPaymentCall<CheckoutBean>()
            .enqueueResult()
    }

    /**
     * transfer to target exception
     */
    fun handleFailedResult(
        e: TapHttpResponseError?
    ): Throwable {
        // A null error becomes INTERNAL_SERVER_ERROR with an upgrade hint.
        if (e == null) {
            return PaymentException(
                ErrorCode.INTERNAL_SERVER_ERROR,
                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
            )
        }
        val errorCode: ErrorCode = when (e.error) {
            "access_denied" -> {
                ErrorCode.NOT_LOGIN
            }
            "invalid_time" -> {
                ErrorCode.TIME_NOT_SYNC
            }
            "business_code_error" -> {
                // For business_code_error, the server code is looked up with a missing code passed
                // as -1. When fromInt returns null, for example for an unknown code, the result is
                // NETWORK_ERROR.
                ErrorCode.fromInt(e.code ?: -1) ?: ErrorCode.NETWORK_ERROR
            }
            else -> {
                ErrorCode.INTERNAL_SERVER_ERROR
            }
        }
        // The server's msg becomes the exception message, and it is empty when msg is absent.
        return PaymentException(
            errorCode,
            e.msg ?: ""
        )
    }

    /**
     * Inline and reified so that T is available to decodeFromJsonElement inside both anonymous
     * handlers. The receiver param becomes the request of the returned call.
     */
    inline fun <reified T> AbsTapHttpParam<*>.newPaymentCall(): TapHttpCall<T> {
        return TapHttpCall(
            this,
            TapHttpParser.SdkDefaultParser(
                object : ITapHttpResponseHandler<T> {
                    // null lets the parser read the data of a successful response
                    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>? {
                        // A null response or a null success flag falls to the else branch and
                        // fails with Unknown error.
                        return when (response?.success) {
                            true -> {
                                null
                            }
                            false -> {
                                // On failure, data carries the error fields. If data is missing or
                                // cannot be decoded, error stays null and the result is an Unknown
                                // error exception.
                                val error = response?.data?.let {
                                    try {
                                        TapJson.json
                                            .decodeFromJsonElement<TapHttpResponseError>(it)
                                    } catch (e: Exception) {
                                        TapLogger.loge("TapJson", throwable = e)
                                        null
                                    }
                                }
                                Result.failure(
                                    if (error != null) {
                                        handleFailedResult(error)
                                    } else {
                                        PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Unknown error")
                                    }
                                )
                            }
                            else -> {
                                Result.failure(PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Unknown error"))
                            }
                        }
                    }
                },
                data@{ data ->
                    return@data data?.let {
                        try {
                            TapJson.json
                                .decodeFromJsonElement<T>(it)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                }
            ),
            TapHttpRetry.NoneRetry()
        )
    }

}
