/*
 * Starts one async query per batch inside a coroutineScope and waits for all of them; awaitAll
 * returns the Results in batch order.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.iap.api.bean.ProductDetailListBean
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * 并发查询所有批次
 */
suspend fun queryResultList(
    batches: List<List<String>>,
    clientId: String
): List<Result<ProductDetailListBean>> {
    return coroutineScope {
        batches.map { batch ->
            async { queryProductBatch(batch, clientId) }
        }.awaitAll()
    }
}
