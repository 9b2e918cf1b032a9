/*
 * Purchase arguments built with Java-style builders. The constructors are private and the builders
 * internal, so outside this module newBuilder is the only way in, and @JvmStatic lets Java call it
 * on the class.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.ProductDetails

/** [obfuscatedAccountId]: the game's own id for the purchase, sent with the order as its extra. */
class BillingFlowParams private constructor(
    val productDetailsParams: ProductDetailsParams?,
    val obfuscatedAccountId: String?,
) {

    /**
     * Wraps one product's details for the flow; productDetails may stay null.
     */
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails?) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(productDetails)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParams: ProductDetailsParams? = null
        private var obfuscatedAccountId: String? = null
        fun setProductDetailsParams(params: ProductDetailsParams?) = apply { productDetailsParams = params }
        fun setObfuscatedAccountId(id: String?) = apply { obfuscatedAccountId = id }
        /**
         * build checks nothing; either value may stay null and is passed on as is.
         */
        fun build() = BillingFlowParams(productDetailsParams, obfuscatedAccountId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
