/*
 * Logs a throwable as an error under the TapPayment tag and reports its class name and message as
 * an "error" technology event; the message is empty when the throwable has none.
 */
package com.taptap.payment.protocol.utils

import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger

/** Logs an error of the payment modules and sends it to the business log. */
fun report(throwable: Throwable) {
    TapLogger.loge("TapPayment", throwable = throwable)
    PaymentTrackManager.traceTechnology(
        mapOf(
            "action" to "error",
            "error_type" to throwable.javaClass.name,
            "error_message" to (throwable.message ?: "")
        )
    )
}
