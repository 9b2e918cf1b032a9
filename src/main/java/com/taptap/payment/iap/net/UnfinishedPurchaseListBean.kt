package com.taptap.payment.iap.net

import com.taptap.payment.protocol.bean.PurchaseInternalBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The server's answer to /order/v1/unfinished-list: the player's paid orders not yet finished. */
@Serializable
data class UnfinishedPurchaseListBean(
    @SerialName("list")
    val unfinishedPurchaseList: List<PurchaseInternalBean>? = null,
)
