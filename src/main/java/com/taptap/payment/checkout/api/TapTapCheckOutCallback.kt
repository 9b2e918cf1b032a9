/*
 * Delivers a checkout page's final result; as a fun interface it can be a Kotlin lambda.
 */
package com.taptap.payment.checkout.api

import com.taptap.payment.protocol.bean.TapPaymentResult

/** Hears the outcome of a checkout page once: OK when paid, USER_CANCELED when the player left it. */
fun interface TapTapCheckOutCallback {
    fun onResult(result: TapPaymentResult)
}
