/*
 * Forwards each call to a TapTapIAPImpl, filling in the client id only on the two query calls.
 */
package com.taptap.payment.iap.api

import android.app.Activity
import com.taptap.payment.iap.impl.TapTapIAPImpl
import com.taptap.payment.iap.initializers.TapIAPStarter
import com.taptap.payment.protocol.bean.TapPaymentResult

/** The app's IAP client: ITapIAP with the client id that start-up gave TapIAPStarter. */
class TapTapIAP private constructor(private val iap: ITapIAP) {

    /**
     * TapIAPStarter.clientId is read at each call, not at build, so a client built before start-up
     * still gets the id.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams?, listener: ProductDetailsResponseListener?) =
        iap.queryProductDetailsAsync(params, TapIAPStarter.clientId, listener)

    /**
     * launchBillingFlow and finishPurchaseAsync take no client id.
     */
    fun launchBillingFlow(activity: Activity?, params: BillingFlowParams?, listener: PurchaseUpdatedListener?): TapPaymentResult =
        iap.launchBillingFlow(activity, params, listener)

    fun finishPurchaseAsync(params: FinishPurchaseParams?, listener: FinishPurchaseResponseListener?) =
        iap.finishPurchaseAsync(params, listener)

    fun queryUnfinishedPurchaseAsync(listener: PurchasesResponseListener?) =
        iap.queryUnfinishedPurchaseAsync(TapIAPStarter.clientId, listener)

    class Builder internal constructor() {
        // Each build makes a new TapTapIAPImpl; Builder's constructor is internal, so other
        // modules start with newBuilder.
        fun build(): TapTapIAP = TapTapIAP(TapTapIAPImpl())
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
