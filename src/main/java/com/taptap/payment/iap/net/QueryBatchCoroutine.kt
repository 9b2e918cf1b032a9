/*
 * Queries one batch of product ids by passing them as an array to IAPNet.Products.queryBatch.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.iap.api.bean.ProductDetailListBean

/**
 * 查询单个批次的商品
 */
suspend fun queryProductBatch(
    batch: List<String>,
    clientId: String
): Result<ProductDetailListBean> {
    return IAPNet.Products.queryBatch(batch.toTypedArray(), clientId)
}
