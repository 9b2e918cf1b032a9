/*
 * Decoded with kotlinx.serialization; every field has a default, so a missing region or method
 * list yields empty values instead of a decoding error.
 */
package com.taptap.payment.checkout.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The server's answer to /checkout/v1/payments: the player's region and its payment methods. */
@Serializable
data class CheckoutBean(
    val region: Region = Region(),
    @SerialName("payment_methods")
    val paymentMethods: List<Method> = emptyList(),
) {
    @Serializable
    data class Region(val id: String? = null, val name: String? = null)

    /**
     * An empty method is later dropped by PaymentCheckOutResponseConvert.
     */
    @Serializable
    data class Method(val method: String = "", val name: String? = null, val icon: String? = null)
}
