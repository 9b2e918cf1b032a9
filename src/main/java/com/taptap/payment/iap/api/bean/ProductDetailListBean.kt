package com.taptap.payment.iap.api.bean

import com.taptap.payment.protocol.bean.AppInfoBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The server's answer to /iap/v1/products: the products found and the ids it does not sell. */
@Serializable
data class ProductDetailListBean(
    val list: List<ProductBean>? = null,
    @SerialName("unavailable_product_ids")
    val unavailableProductIds: List<String>? = null,
    @SerialName("app_info")
    val appInfo: AppInfoBean? = null,
)
