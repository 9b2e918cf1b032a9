/*
 * Serves as the public entry point of the payment core. init installs the network implementation
 * in PaymentNetProxy and then initializes PaymentManager. registerPayment and
 * isPaymentMethodSupported delegate to PaymentManager. pay runs its work on a background
 * coroutine. confirmTransaction and cancelTransaction turn the network results into
 * Result<Boolean>.
 */
package com.taptap.payment.core.api

import android.app.Activity
import android.content.Context

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.IPayment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TapTapPayment {

    /**
     * Internal, so only code inside this module can call it; the network proxy is installed before
     * PaymentManager.init runs.
     */
    internal fun init(context: Context, paymentNetInstance: IPaymentNetExternal) {
        PaymentNetProxy.init(paymentNetInstance)

        PaymentManager.init(context)
    }

    fun registerPayment(payment: IPayment) {
        PaymentManager.registerPayment(payment)
    }

    fun isPaymentMethodSupported(method: String): Boolean {
        return PaymentManager.isPaymentMethodSupported(method)
    }

    fun pay(
        activity: Activity,
        queryInfoRequestBean: TapTapQueryInfoRequestBean,
        listener: TapTapPaymentListener,
    ) {
        // pay returns at once; the work runs on Dispatchers.IO in paymentScope, and
        // PaymentManager.pay starts only after refreshConfig returns in the same coroutine.
        paymentScope.launch(Dispatchers.IO) {
            // 支付前刷新下配置
            PaymentManager.refreshConfig()

            PaymentManager.pay(activity, queryInfoRequestBean, listener)
        }
    }

    /**
     * 确认下单
     * @param orderId String 支付SDK内的订单id
     * @param transactionId String 第三方单的订单id
     * @param clientId String clientId
     */
    suspend fun confirmTransaction(orderId:String, transactionId: String, clientId: String): Result<Boolean>{
        // A failed network result is returned as a failure carrying the same exception; on success
        // the payload is discarded, so the only value ever returned is true.
        val confirmResult = PaymentNetProxy.confirmPaid(orderId, transactionId, clientId)
        return confirmResult.exceptionOrNull()?.let {
            Result.failure(it)
        }?:let{
            // It cannot throw here, because the branch is reached only when exceptionOrNull
            // returned null.
            confirmResult.getOrThrow()
            Result.success(true)
        }
    }

    /**
     * 取消订单
     * @param orderId String 支付SDK内的订单id
     * @param transactionId String 第三方单的订单id
     * @param clientId String clientId
     */
    suspend fun cancelTransaction(orderId:String, transactionId: String, clientId: String): Result<Boolean>{
        // Same mapping as confirmTransaction: the cancel failure is passed through unchanged, and
        // success becomes Result.success(true).
        val cancelResult = PaymentNetProxy.cancel(orderId, transactionId, clientId)
        return cancelResult.exceptionOrNull()?.let {
            Result.failure(it)
        }?:let{
            cancelResult.getOrThrow()
            Result.success(true)
        }
    }
}
