/*
 * Fetches one order's detail with a GET to /order/v1/detail that carries order_id, and turns the
 * order's state into a Result. PaymentCallResponseHandler turns a failed server response into a
 * PaymentException, while PaymentCallParser decodes the payload of a successful one. The call
 * itself makes no retries (NoneRetry), so retrying is left to callers such as getOrderWithRetry.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Parses the order detail payload of a successful response.
 */
private object PaymentCallParser : (JsonObject?) -> PurchaseInternalBean? {
    /**
     * A null payload yields null, and so does one that fails to decode, after its exception is
     * logged under the TapJson tag.
     */
    override fun invoke(json: JsonObject?): PurchaseInternalBean? {
        return json?.let {
            try {
                TapJson.json.decodeFromJsonElement<PurchaseInternalBean>(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }
    }
}

suspend fun fetchOrderDetail(orderId: String): Result<PurchaseInternalBean> {
    val call = TapHttpCall(
        IAPNet.httpClient.get("/order/v1/detail").addQuery("order_id", orderId),
        TapHttpParser.SdkDefaultParser(PaymentCallResponseHandler<PurchaseInternalBean>(), PaymentCallParser),
        TapHttpRetry.NoneRetry()
    )
    // A transport or server failure is returned from fetchOrderDetail unchanged. Every success
    // branch also returns directly, so the value of the chained expression is never what the
    // caller gets.
    return call.enqueueResult().onFailure {
        return@fetchOrderDetail Result.failure(it)
    }.onSuccess {
        when (it.state) {
            PurchaseInternalBean.State.PAID,
            PurchaseInternalBean.State.COMPLETED -> {
                //Payment successful
                return Result.success(it)
            }
            // An order that is not yet paid fails with ORDER_NOT_APPROVED, which is the code
            // getOrderWithRetry passes to IAPNet.retry.
            PurchaseInternalBean.State.UNKNOWN,
            PurchaseInternalBean.State.PAYMENT_PENDING -> {
                //Still approving. will retry later.
                return Result.failure(
                    PaymentException(
                        ErrorCode.ORDER_NOT_APPROVED,
                        "Confirm Purchase didn't Pay "
                    )
                )
            }
            else -> {
                // Any state other than the four named above fails with ORDER_VERIFY_ERROR, and the
                // state's code is put in the message.
                return Result.failure(
                    PaymentException(
                        ErrorCode.ORDER_VERIFY_ERROR,
                        "Confirm Purchase status error, status:${it.state.code}"
                    )
                )
            }
        }
    }
}
