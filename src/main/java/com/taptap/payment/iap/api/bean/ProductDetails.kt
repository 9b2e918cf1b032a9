package com.taptap.payment.iap.api.bean

/** A product that can be bought; [icon] is the app's icon url. */
data class ProductDetails(
    val productId: String?,
    val name: String?,
    val description: String?,
    val icon: String?,
)
