/*
 * Wraps the IPaymentNetExternal set by init. Every method goes through call, which returns a
 * PAYMENT_FAILED Result without calling anything while init has not run.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException

/** The payment core's way to the server, through the instance TapTapPayment.init hands in. */
internal object PaymentNetProxy {
    /**
     * Passed to every confirmPaid as its timeoutMs.
     */
    private const val CONFIRM_TIMEOUT_MS = 10000L

    /**
     * Volatile so an init on one thread is seen by calls on another.
     */
    @Volatile
    private var net: IPaymentNetExternal? = null

    fun init(net: IPaymentNetExternal) {
        this.net = net
    }

    /**
     * Being inline, the lambdas may call the suspend API from the suspend wrappers below.
     */
    private inline fun <T> call(block: (IPaymentNetExternal) -> Result<T>): Result<T> =
        net?.let(block) ?: Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "TapTapPayment not init"))

    suspend fun createTrade(params: CreateTradeRequestBean) = call { it.createTrade(params) }

    /** A successful answer without data is a failure. */
    suspend fun getPaymentConfig(): Result<PaymentConfigBean> = call { net ->
        net.getPaymentConfig().mapCatching { it ?: throw PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "payments-config is empty") }
    }

    suspend fun getProviderParams() = call { it.getProviderParams() }

    suspend fun queryPayInfo(params: TapTapQueryInfoRequestBean) = call { it.queryPayInfo(params) }

    suspend fun authorize(transactionId: String, paymentNonce: String) = call { it.authorize(transactionId, paymentNonce) }

    /**
     * Parameters run reference, transaction, merchant, but are forwarded as merchant, transaction,
     * reference; pass them by name.
     */
    suspend fun confirmPaid(referenceOrderId: String? = null, transactionId: String? = null, merchantId: String? = null) =
        call { it.confirmPaid(merchantId, transactionId, referenceOrderId, CONFIRM_TIMEOUT_MS) }

    /**
     * Same parameter order as confirmPaid.
     */
    suspend fun cancel(referenceOrderId: String? = null, transactionId: String? = null, merchantId: String? = null) =
        call { it.cancel(merchantId, transactionId, referenceOrderId) }
}
