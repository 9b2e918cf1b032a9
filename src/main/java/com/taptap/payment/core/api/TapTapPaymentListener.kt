/*
 * onCreated and onProcess have empty defaults, so an implementer such as the checkout page needs
 * only onSuccess and onFailure.
 */
package com.taptap.payment.core.api

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException

/** The steps of one TapTapPayment.pay, on the main thread. */
interface TapTapPaymentListener {
    /** The server created the transaction. */
    fun onCreated(transaction: TapTapTransaction) {}

    /** The provider takes over. */
    fun onProcess(transaction: TapTapTransaction) {}

    /** The server confirmed the transaction paid. */
    fun onSuccess(transaction: TapTapTransaction)

    /**
     * The transaction may be null; a cancel is told apart by ErrorCode.PAYMENT_CANCEL in
     * exception.code.
     */
    fun onFailure(transaction: TapTapTransaction?, exception: PaymentException)
}
