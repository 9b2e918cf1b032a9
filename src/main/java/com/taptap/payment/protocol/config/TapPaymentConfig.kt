/*
 * Holds the payment modules' logging switch as a JVM static.
 */
package com.taptap.payment.protocol.config

/** Set from the SDK options when the payment core starts. */
object TapPaymentConfig {
    @JvmStatic
    var enableLog: Boolean = false
}
