/*
 * Carries the store server's trade requests and answers. The create body is copied flat from a
 * TapTapPayInfoBean and the provider's TradeCreationParams. Both answers keep provider_params
 * undecoded as a JsonElement.
 */
package com.taptap.payment.core.net.bean

import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The body of /checkout/v1/create. */
class CreateTradeRequestBean(bean: TapTapPayInfoBean, params: TradeCreationParams) {
    val merchantId = bean.merchantId
    val referenceOrderId = bean.referenceOrderId
    /**
     * businessType goes out under the name type.
     */
    val type = bean.businessType
    val method = bean.method
    val methodType = bean.methodType
    val methodHash = bean.methodHash
    val price = bean.price
    val description = bean.description
    val extra = bean.extra
    /**
     * deviceData and returnUrl come from the provider's TradeCreationParams; the latter goes out
     * as paramsReturnUrl.
     */
    val deviceData = params.deviceData
    val paramsReturnUrl = params.returnUrl
}

/** The answer of /checkout/v1/create: the transaction and what its provider needs to pay it. */
@Serializable
data class CreateTradeResponseBean(
    val transaction: TapTapTransaction? = null,
    @SerialName("provider_params") val providerParams: JsonElement? = null
)

/** The answer of /checkout/v1/pay. */
@Serializable
data class QueryPayInfoResponseBean(
    val transaction: TapTapTransaction? = null,
    @SerialName("provider_params") val providerParams: JsonElement? = null
)

/** The answer of /checkout/v1/payments-config: the provider of each payment method. */
@Serializable
data class PaymentConfigBean(val methods: Map<String, ProviderInfo> = emptyMap()) {
    /**
     * provider has no default, so a method entry missing it makes decoding of the whole config
     * fail; is_generic defaults to false.
     */
    @Serializable
    data class ProviderInfo(
        val provider: String,
        @SerialName("is_generic") val isGeneric: Boolean = false
    )
}
