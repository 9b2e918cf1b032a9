package com.taptap.payment.checkout.api.bean

import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean

/**
 * What the checkout page pays: [referenceOrderId] is the caller's order, [orderToken] the store
 * transaction that the page pays through.
 */
data class TapTapCheckOutParams(
    val referenceOrderId: String? = null,
    val businessType: PaymentBusinessType? = null,
    val currencyType: String? = null,
    val goodsDetail: TapTapGoodsDetail? = null,
    val extra: String? = null,
    val description: String? = null,
    val totalPrice: TapTapPriceBean? = null,
    val orderToken: String? = null,
    val merchantId: String? = null,
)
