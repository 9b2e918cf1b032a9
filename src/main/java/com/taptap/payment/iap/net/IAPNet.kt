/*
 * Wraps the payment backend's HTTP calls for in-app purchase: product lookup, plus creating,
 * getting, finishing and closing orders and listing unfinished ones. Each request is built on the
 * shared httpClient and turned into a typed call by newPaymentCall. It is then awaited with
 * enqueueResult, so callers receive a Result rather than a thrown error. Server errors pass
 * through handleFailedResult into a PaymentException that carries an ErrorCode, and retry can
 * re-run any Result-returning block with backoff.
 */
package com.taptap.payment.iap.net

import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.io.IOException

internal object IAPNet {

    /**
     * Created once, on first use.
     */
    val httpClient: TapHttp by lazy {
        IAPNetHttpClientFactory()
    }

    /**
     * Maps a failed response to a PaymentException. A null error means the body could not be read,
     * so it is reported as INTERNAL_SERVER_ERROR. Otherwise the error string picks the code: for
     * example, business_code_error with a null code looks up -1, and if fromInt finds nothing it
     * falls back to NETWORK_ERROR. The message is e.msg, or empty when that is null.
     */
    fun handleFailedResult(e: TapHttpResponseError?): Throwable {
        return if (e == null) {
            PaymentException(
                ErrorCode.INTERNAL_SERVER_ERROR,
                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
            )
        } else {
            val errorCode = when (e.error) {
                "access_denied" -> ErrorCode.NOT_LOGIN
                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                "business_code_error" -> ErrorCode.fromInt(e.code ?: -1)
                    ?: ErrorCode.NETWORK_ERROR
                else -> ErrorCode.INTERNAL_SERVER_ERROR
            }
            PaymentException(errorCode, e.msg ?: "")
        }
    }

    /**
     * Reified so the TypeToken keeps T for parsing. The call itself never retries, and its errors
     * are routed through handleFailedResult.
     */
    inline fun <reified T> AbsTapHttpParam<*>.newPaymentCall(): TapHttpCall<T> {
        return TapHttpCall(
            this,
            TapHttpParser.SdkDefaultParser(
                object : TypeToken<T>() {},
                { handleFailedResult(it) }
            ),
            TapHttpRetry.NoneRetry()
        )
    }

    /**
     * Runs [block] up to 4 times until it succeeds. Failures caused by [code] or by
     * an [IOException] wait before the next attempt, doubling the wait up to 2 seconds.
     */
    suspend fun <T> retry(
        code: ErrorCode? = null,
        block: suspend () -> Result<T>
    ): Result<T> {
        val times = 4
        val factor = 2.0
        val maxDelayMs = 2000L
        var delayMs = 1000L
        var lastResult: Result<T>? = null
        // Every failure leads to another attempt, but only retryable ones wait first. The waits
        // run 1000 ms, then 2000 ms for each one after, because 2000 doubled is capped back to
        // 2000.
        repeat(times) {
            val result = block()
            result.exceptionOrNull()?.let {
                val retryable = (code != null && it is PaymentException && it.code == code) || it is IOException
                if (retryable) {
                    delay(delayMs)
                    delayMs = (delayMs * factor).toLong().coerceAtMost(maxDelayMs)
                }
            }
            lastResult = result
            if (lastResult?.isSuccess == true) return lastResult!!
        }
        // The fallback failure is only used if the loop never runs; otherwise the last failure is
        // returned.
        return lastResult ?: Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, "Network error"))
    }

    object Products {

        internal suspend fun queryBatch(ids: Array<String>, clientId: String?): Result<ProductDetailListBean> {
            // Ids are sent as one comma-separated list, and a null clientId is sent as an empty
            // string.
            return httpClient.get("/iap/v1/products")
                .addQuery("product_ids", ids.joinToString(","))
                .addQuery("client_id", clientId ?: "")
                .addQuery("open_id", TapPaymentLoginUtils.getOpenId())
                .newPaymentCall<ProductDetailListBean>()
                .enqueueResult()
        }

        /**
         * Runs queryProducts inside coroutineScope, so any children it launches finish or are
         * cancelled before this returns. A null clientId is passed on as an empty string.
         */
        suspend fun query(ids: Array<String>, clientId: String?): Result<ProductDetailListBean> {
            return coroutineScope {
                queryProducts(ids, clientId ?: "")
            }
        }

    }

    object Orders {

        suspend fun queryUnfinished(clientId: String?, openId: String?): Result<UnfinishedPurchaseListBean> {
            return httpClient.get("/order/v1/unfinished-list")
                .addQuery("client_id", clientId)
                .addQuery("open_id", openId)
                .newPaymentCall<UnfinishedPurchaseListBean>()
                .enqueueResult()
        }

        suspend fun finish(orderId: String?, purchaseToken: String?): Result<PurchaseInternalBean> {
            return httpClient.postJson("/order/v1/finish")
                .addBody(JSONObject().apply {
                    // Android's JSONObject.put removes the key for a null value, so a null order
                    // id or token is left out of the body.
                    put("order_id", orderId)
                    put("purchase_token", purchaseToken)
                })
                .newPaymentCall<PurchaseInternalBean>()
                .enqueueResult()
        }

        suspend fun get(orderId: String?, timeout: Long = 10000): Result<PurchaseInternalBean> {
            // withTimeoutOrNull yields null once the timeout passes (10000 ms by default), and
            // that null becomes an ORDER_VERIFY_ERROR failure.
            return withTimeoutOrNull(timeout) {
                getOrderWithRetry(orderId ?: "")
            } ?: Result.failure(
                PaymentException(
                    ErrorCode.ORDER_VERIFY_ERROR,
                    "Confirm Purchase timeout"
                )
            )
        }

        suspend fun create(bean: CreateOrderRequestBean): Result<PurchaseInternalBean> {
            val body = JSONObject()
            body.put("goods_open_id", bean.item)
            // TextUtils.isEmpty is true for both null and empty strings, so extra is only sent
            // when it has text.
            if (!TextUtils.isEmpty(bean.extra)) {
                body.put("extra", bean.extra ?: "")
            }
            return body.let {
                httpClient.postJson("/order/v2/create")
                    .addBody(it)
                    .newPaymentCall<PurchaseInternalBean>()
            }.enqueueResult()
        }

        suspend fun close(orderId: String?): Result<PurchaseInternalBean> {
            return httpClient.postJson("/order/v1/close")
                .addBody(JSONObject().apply {
                    // As in finish, a null orderId leaves order_id out of the body.
                    put("order_id", orderId)
                })
                .newPaymentCall<PurchaseInternalBean>()
                .enqueueResult()
        }

    }

}
