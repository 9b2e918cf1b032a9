/*
 * Callback types for ITapIAP, each a fun interface so a Kotlin lambda can implement it; every call
 * carries a TapPaymentResult beside data that may be null.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.TapPaymentResult

fun interface ProductDetailsResponseListener {
    /** [unavailableProductIds]: the asked ids that the store does not sell. */
    fun onProductDetailsResponse(result: TapPaymentResult, productDetails: List<ProductDetails>?, unavailableProductIds: List<String>?)
}

fun interface PurchaseUpdatedListener {
    fun onPurchaseUpdated(result: TapPaymentResult, purchase: Purchase?)
}

/**
 * Answers finishPurchaseAsync with the finished purchase, if any.
 */
fun interface FinishPurchaseResponseListener {
    fun onFinishPurchaseResponse(result: TapPaymentResult, purchase: Purchase?)
}

/**
 * Answers queryUnfinishedPurchaseAsync.
 */
fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: TapPaymentResult, purchases: List<Purchase>?)
}
