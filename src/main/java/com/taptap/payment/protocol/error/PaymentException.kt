/*
 * Carries an ErrorCode and a message, and converts them to the public result.
 */
package com.taptap.payment.protocol.error

import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult

class PaymentException(val code: ErrorCode, message: String?) : Exception(message) {

    /** The result that a public listener reports for this error. */
    fun to(): TapPaymentResult = TapPaymentResult(
        when (code) {
            // Only these four codes get specific response codes; others, e.g. NETWORK_ERROR or
            // PAYMENT_FAILED, become ERROR. The message is passed on unchanged.
            ErrorCode.PAYMENT_CANCEL -> TapPaymentResponseCode.USER_CANCELED
            ErrorCode.NOT_LOGIN -> TapPaymentResponseCode.LOGIN_ERROR
            ErrorCode.PAYMENT_PARAMS_ERROR, ErrorCode.NOT_SUPPORT_PAYMENT -> TapPaymentResponseCode.DEVELOPER_ERROR
            else -> TapPaymentResponseCode.ERROR
        },
        message
    )

    override fun toString(): String = "PaymentException(code=$code, message=$message)"
}
