/*
 * Pairs a response code with an optional message for the public result callbacks.
 */
package com.taptap.payment.protocol.bean

/** What a public payment call reports. */
data class TapPaymentResult(
    val responseCode: TapPaymentResponseCode,
    val debugMessage: String? = null
)

enum class TapPaymentResponseCode {
    OK,
    USER_CANCELED,
    ERROR,
    DEVELOPER_ERROR,
    LOGIN_CANCEL,
    LOGIN_ERROR
}
