/*
 * Declares the contract that each payment provider module implements and registers as a service.
 * setParams and preparePayment do nothing unless overridden, while getting trade parameters and
 * paying are suspending calls.
 */
package com.taptap.payment.protocol

import android.app.Activity
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * A payment provider: PaymentManager picks one by [provider] for a payment method, hands it the
 * activity, the provider's settings and the server's transaction, and awaits its result.
 */
interface IPayment : ServiceManager.Service {
    val provider: String

    fun register(activity: Activity)

    /** The provider's settings from the server's /checkout/v1/params. */
    fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params?) {}

    /** Called before each payment. */
    fun preparePayment() {}

    /** Device data and return URL that the server needs to create or pay a transaction. */
    suspend fun getTradeCreationParams(): TradeCreationParams

    /**
     * Pays the server's transaction using the params the server gave the provider, and returns
     * either a transaction or the failure, wrapped in a Result.
     */
    suspend fun processPayment(
        transaction: TapTapTransaction,
        providerParams: ProcessPaymentParamsBean
    ): Result<TapTapTransaction>
}
