package com.taptap.payment.iap.api.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One product as the server lists it. */
@Serializable
data class ProductBean(
    @SerialName("product_id")
    val productId: String? = null,
    val name: String? = null,
    val description: String? = null,
)
