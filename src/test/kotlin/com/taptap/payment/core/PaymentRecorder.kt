/*
 * Records the transaction of the last success and the exception of the last failure that a payment
 * reports. Each field stays null until its callback runs, so a test waits on one with waitFor.
 */
package com.taptap.payment.core

import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException

/** Keeps what a payment reported to its listener. */
class PaymentRecorder : TapTapPaymentListener {
    var success: TapTapTransaction? = null
    var failure: PaymentException? = null
    override fun onSuccess(transaction: TapTapTransaction) { success = transaction }
    override fun onFailure(transaction: TapTapTransaction?, exception: PaymentException) { failure = exception }
}
