/*
 * Groups the provider_params forms the server sends for each provider. Every field is optional and
 * defaults to null, so a partial answer still decodes. Callers check the fields they need before
 * paying.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What the server gives a provider to pay a transaction (provider_params), one form a provider. */
object ProviderParamsBean {
    /** The provider page to open in the browser; it returns to the trade's return URL. */
    @Serializable
    data class Generic(
        @SerialName("open_url") val url: String? = null,
        val error: String? = null,
        @SerialName("auth_code_field") val authCodeField: String? = null
    )

    /**
     * dataAvailable is true only when all seven payment fields are non-null and non-empty, e.g. an
     * empty sign makes it false even if the other six are set.
     */
    @Serializable
    data class WechatApp(
        @SerialName("app_id") val appId: String? = null,
        @SerialName("partner_id") val partnerId: String? = null,
        @SerialName("prepay_id") val prepayId: String? = null,
        @SerialName("nonce_str") val nonceStr: String? = null,
        val timestamp: String? = null,
        @SerialName("package") val packageValue: String? = null,
        val sign: String? = null,
        val error: String? = null
    ) {
        /** True when WeChat has all it needs to pay. */
        fun dataAvailable(): Boolean = listOf(appId, partnerId, prepayId, nonceStr, timestamp, packageValue, sign)
            .none { it.isNullOrEmpty() }
    }

    /**
     * The web-pay form has a single URL field plus an error field.
     */
    @Serializable
    data class WechatH5(
        @SerialName("normal_url") val normalUrl: String? = null,
        val error: String? = null
    )

    /**
     * Either field may be missing, and both default to null.
     */
    @Serializable
    data class AlipayCN(
        @SerialName("order_str") val orderStr: String? = null,
        @SerialName("order_url") val orderUrl: String? = null
    )
}

/** The server's settings for each provider (/checkout/v1/params). */
@Serializable
data class ProviderParamsListBean(val list: List<ProviderParamsBean>? = null) {
    /**
     * provider is empty when the server omits it, and params is then null.
     */
    @Serializable
    data class ProviderParamsBean(val provider: String = "", val params: Params? = null) {
        /**
         * Params declares no fields; it is the type that IPayment.setParams receives.
         */
        @Serializable
        class Params
    }
}
