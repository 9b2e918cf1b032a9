package com.taptap.payment.iap.api.bean

/** A paid order: finish it with [orderId] and [purchaseToken] once the goods are handed over. */
data class Purchase(
    val orderId: String,
    val productId: String?,
    val purchaseToken: String?,
)
