/*
 * Names the products to look up: a list of Product entries, each an id and a type, both built
 * through newBuilder because the builders' constructors are internal.
 */
package com.taptap.payment.iap.api

/**
 * productList may stay null; build does not check it.
 */
class QueryProductDetailsParams private constructor(val productList: List<Product>?) {

    /**
     * Either field may stay null; build sets no default.
     */
    class Product private constructor(val productId: String?, val productType: String?) {
        class Builder internal constructor() {
            private var productId: String? = null
            private var productType: String? = null
            fun setProductId(productId: String?) = apply { this.productId = productId }
            fun setProductType(productType: String?) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList: List<Product>? = null
        fun setProductList(productList: List<Product>?) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
