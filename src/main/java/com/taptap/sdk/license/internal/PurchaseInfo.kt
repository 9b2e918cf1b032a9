package com.taptap.sdk.license.internal

import kotlinx.serialization.Serializable

/** One DLC as the store client lists it; status is 1 when the player owns it. */
@Serializable
data class PurchaseInfo(
    val id: Long? = null,
    val title: String? = null,
    val description: String? = null,
    val price: String? = null,
    val status: Int = 0,
)
