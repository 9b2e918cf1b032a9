package com.taptap.payment.checkout.net.entity

/** One payment method as the checkout page lists it. */
data class PaymentItem(
    val method: String,
    val name: String,
    val icon: String?,
)
