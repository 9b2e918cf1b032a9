/*
 * Sends a confirm request for a checkout and returns the transaction only when its status is
 * SUCCESS. Any other status becomes a failed Result carrying a PaymentException.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import org.json.JSONObject

internal suspend fun PaymentSDKNetImpl.confirmPaidRequest(
    merchantId: String?,
    transactionId: String?,
    referenceOrderId: String?
): Result<TapTapTransaction> {
    val requester = httpClient.postJson("/checkout/v1/confirm").addBody(JSONObject().apply {
        // Null or blank ids are left out of the body, so a caller can send only the identifiers it
        // has.
        if (merchantId.isNullOrBlank().not()) {
            put("merchant_id", merchantId)
        }
        if (transactionId.isNullOrBlank().not()) {
            put("transaction_id", transactionId)
        }
        if (referenceOrderId.isNullOrBlank().not()) {
            put("reference_order_id", referenceOrderId)
        }
    })
    // mapCatching turns the exceptions thrown below into a failed Result instead of letting them
    // propagate.
    return requester.newPaymentCall<TapTapTransaction>().enqueueResult().mapCatching {
        when (it.status) {
            TapTapTransaction.TransactionState.SUCCESS -> it
            // A pending payment gets ORDER_NOT_APPROVED. Any other status gets ORDER_VERIFY_ERROR,
            // with the status code in the message.
            TapTapTransaction.TransactionState.PROCESSING -> throw PaymentException(
                ErrorCode.ORDER_NOT_APPROVED, "Confirm Transaction processing"
            )
            else -> throw PaymentException(
                ErrorCode.ORDER_VERIFY_ERROR, "Confirm Transaction status error, status:${it.status.code}"
            )
        }
    }
}
