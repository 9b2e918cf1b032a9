/*
 * Each call returns a Kotlin Result whose success may still hold null data. PaymentNetProxy
 * forwards to it, turns only a null payments config into a failure, and always gives confirmPaid a
 * 10000 ms timeout.
 */
package com.taptap.payment.core.net

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction

/** The store server's payment calls (/checkout/v1/...). */
interface IPaymentNetExternal {
    suspend fun createTrade(params: CreateTradeRequestBean): Result<CreateTradeResponseBean?>

    suspend fun getPaymentConfig(): Result<PaymentConfigBean?>

    suspend fun queryPayInfo(params: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean?>

    /**
     * The order is merchant, transaction, reference, the reverse of PaymentNetProxy's wrappers.
     */
    suspend fun cancel(merchantId: String?, transactionId: String?, referenceOrderId: String?): Result<TapTapTransaction?>

    /**
     * refund takes the same order as cancel.
     */
    suspend fun refund(merchantId: String?, transactionId: String?, referenceOrderId: String?): Result<TapTapTransaction?>

    suspend fun getProviderParams(): Result<ProviderParamsListBean?>

    /**
     * Succeeds with Unit or null; no data comes back.
     */
    suspend fun authorize(transactionId: String?, paymentNonce: String?): Result<Unit?>

    /** The transaction once the server reports it paid. */
    suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        timeoutMs: Long,
    ): Result<TapTapTransaction>
}
