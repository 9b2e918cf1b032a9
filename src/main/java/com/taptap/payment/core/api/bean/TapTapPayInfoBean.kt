package com.taptap.payment.core.api.bean

import android.app.Activity
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TradeCreationParams

/** A payment of the given method, for a transaction the server is to create. */
data class TapTapPayInfoBean(
    val activity: Activity,
    val merchantId: String?,
    val referenceOrderId: String?,
    val businessType: PaymentBusinessType,
    val method: String,
    val methodType: PaymentMethodBean.Type,
    val methodHash: String?,
    val methodParams: Any?,
    val price: TapTapPriceBean,
    val description: String?,
    val extra: String?
)

/** A payment of the given method, for a transaction the server already has. */
data class TapTapQueryInfoRequestBean(
    val transactionId: String,
    val method: String?,
    val methodType: PaymentMethodBean.Type? = null,
    val methodHash: String? = null,
    val methodParams: Any? = null
) {
    /** The chosen provider's device data and return URL, set by PaymentManager. */
    var tradePaymentParams: TradeCreationParams? = null
}
