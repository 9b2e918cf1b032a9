/*
 * Holds the price, goods and app-info beans as the server sends them. Every field defaults to
 * null, so missing keys still decode.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A price as the server takes and gives it, e.g. {"amount":"6.00","currency":"CNY","format_price":"¥6.00"}. */
@Serializable
data class TapTapPriceBean(
    val amount: String? = null,
    val currency: String? = null,
    @SerialName("format_price") val formatPrice: String? = null
)

/** The goods a checkout sells. */
@Serializable
data class TapTapGoodsDetail(
    val name: String? = null,
    val description: String? = null,
    val price: TapTapPriceBean? = null,
    @SerialName("icon_url") val iconUrl: String? = null
)

/** The app that sells the products. */
@Serializable
data class AppInfoBean(val icon: Icon? = null) {
    /**
     * Nested in JSON as {"icon":{"url":...}}.
     */
    @Serializable
    data class Icon(val url: String? = null)
}
