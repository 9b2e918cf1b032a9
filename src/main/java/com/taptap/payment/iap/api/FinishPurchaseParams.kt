/*
 * Built only through newBuilder, like BillingFlowParams; build checks nothing, so id and
 * purchaseToken may both be null.
 */
package com.taptap.payment.iap.api

/** [id]: the purchase's order id. */
class FinishPurchaseParams private constructor(val id: String?, val purchaseToken: String?) {

    class Builder internal constructor() {
        private var id: String? = null
        private var purchaseToken: String? = null
        fun setId(id: String?) = apply { this.id = id }
        fun setPurchaseToken(purchaseToken: String?) = apply { this.purchaseToken = purchaseToken }
        fun build() = FinishPurchaseParams(id, purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
