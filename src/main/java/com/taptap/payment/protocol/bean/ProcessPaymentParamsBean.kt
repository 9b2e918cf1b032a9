/*
 * Mutable holder of payment-processing inputs; every field is nullable and defaults to null, with
 * untyped params and extra.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.json.JsonElement

data class ProcessPaymentParamsBean(
    var paymentMethod: String? = null,

    /**
     * paymentMethod type
     */
    var paymentMethodType: PaymentMethodBean.Type? = null,
    var paymentMethodParams: Any? = null,

    var providerParams: JsonElement? = null,
    var extra: Any? = null
)
