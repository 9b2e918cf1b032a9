/*
 * Maps server beans to the public API types: a product takes the given app icon, and an order's id
 * becomes the purchase's orderId.
 */
@file:JvmName("ApiBeans")

package com.taptap.payment.iap.entity

import com.taptap.payment.iap.api.bean.ProductBean
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.PurchaseInternalBean

/** [icon]: the app's icon, which the products show. */
fun ProductBean.toApiBean(icon: String?) = ProductDetails(productId, name, description, icon)

fun PurchaseInternalBean.toApiBean() = Purchase(id, productId, purchaseToken)
