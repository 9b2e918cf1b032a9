/*
 * Lists the payment errors with their numeric codes, from 1000 to 1011; each code appears once.
 */
package com.taptap.payment.protocol.error

/** The payment errors; [code] is the server's business code for the same error. */
enum class ErrorCode(val code: Int) {
    UNKNOWN(1000),
    NETWORK_ERROR(1001),
    INTERNAL_SERVER_ERROR(1002),
    NOT_LOGIN(1003),
    TIME_NOT_SYNC(1004),
    PAYMENT_PARAMS_ERROR(1005),
    NOT_SUPPORT_PAYMENT(1006),
    PAYMENT_FAILED(1007),
    PAYMENT_CANCEL(1008),
    ORDER_NOT_APPROVED(1009),
    ORDER_VERIFY_ERROR(1010),
    PAYMENT_WECHAT_NOT_INSTALLED(1011);

    /**
     * fromInt searches the values in order: 1009 gives ORDER_NOT_APPROVED, and 2000 gives null.
     */
    companion object {
        /** Null for a code that is none of these. */
        @JvmStatic
        fun fromInt(code: Int): ErrorCode? = values().find { it.code == code }
    }
}
