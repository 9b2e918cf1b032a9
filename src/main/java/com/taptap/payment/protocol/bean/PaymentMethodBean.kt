/*
 * Holds a transaction's payment method and type, and the data a provider sends to the server.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

/** A transaction's payment method, e.g. {"method":"alipay_cn_app","type":"CHECKOUT_PAYMENT"}. */
@Serializable
data class PaymentMethodBean(
    val method: String = "",
    val type: Type? = null
) {
    /**
     * Decoded by constant name; when the type is absent it stays null.
     */
    @Serializable
    enum class Type {
        CHECKOUT_PAYMENT,
        AUTO_DEBIT_ADD
    }
}

/** What a provider hands the server when a transaction is created or paid. */
data class TradeCreationParams(
    val deviceData: String?,
    val returnUrl: String?
)
