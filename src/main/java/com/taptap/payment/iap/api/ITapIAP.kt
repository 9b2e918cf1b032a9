/*
 * Every argument is nullable, and results come back through listeners; launchBillingFlow also
 * returns a TapPaymentResult directly.
 */
package com.taptap.payment.iap.api

import android.app.Activity
import com.taptap.payment.protocol.bean.TapPaymentResult

/** In-app purchases; the String argument is the app's client id. */
interface ITapIAP {
    /**
     * TapTapIAP fills clientId from TapIAPStarter on each call.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams?, clientId: String?, listener: ProductDetailsResponseListener?)

    fun launchBillingFlow(activity: Activity?, params: BillingFlowParams?, listener: PurchaseUpdatedListener?): TapPaymentResult

    fun finishPurchaseAsync(params: FinishPurchaseParams?, listener: FinishPurchaseResponseListener?)

    fun queryUnfinishedPurchaseAsync(clientId: String?, listener: PurchasesResponseListener?)
}
