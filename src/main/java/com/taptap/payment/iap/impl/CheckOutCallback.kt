/*
 * Carries the checkout page's report back to the IAP implementation. When the page reports, the
 * result goes to TapTapIAPImpl.handleResult together with the order's id and the purchase's
 * listener, which may be null.
 */
package com.taptap.payment.iap.impl

import com.taptap.payment.checkout.api.TapTapCheckOutCallback
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.bean.TapPaymentResult

/** Hands the checkout page's outcome for [order] on to the purchase's listener. */
internal class CheckOutCallback(
    private val iap: TapTapIAPImpl,
    private val order: PurchaseInternalBean,
    private val listener: PurchaseUpdatedListener?,
) : TapTapCheckOutCallback {
    override fun onResult(result: TapPaymentResult) = iap.handleResult(result, order.id, listener)
}
