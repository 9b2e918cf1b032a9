/*
 * Queries product details. More than 100 ids are split into batches of at most 100, which run
 * concurrently, and their lists are then merged into one ProductDetailListBean.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.iap.api.bean.ProductBean
import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.payment.protocol.bean.AppInfoBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 查询商品
 */
suspend fun queryProducts(
    productIds: Array<String>,
    clientId: String
): Result<ProductDetailListBean> {
    // Up to 100 ids go out as a single batch, and its Result is returned unchanged.
    if (productIds.size <= 100) {
        return queryProductBatch(productIds.map { it }, clientId)
    }

    val allList = mutableListOf<ProductBean>()
    val allUnavailableProductIds = mutableListOf<String>()
    var appInfoBean: AppInfoBean? = null

    // 分批（每批最多 100）
    val results = withTimeoutOrNull(30_000) {
        // For 250 ids, chunked(100) gives batches of 100, 100 and 50. All of them must finish
        // within 30 000 ms, or the call fails with NETWORK_ERROR.
        queryResultList(productIds.map { it }.chunked(100), clientId)
    } ?: return Result.failure(
        PaymentException(ErrorCode.NETWORK_ERROR, "Query products timeout")
    )

    results.forEach { result ->
        result.getOrNull()?.let { bean ->
            if (appInfoBean == null && bean.appInfo != null) {
                appInfoBean = bean.appInfo
            }
            allList.addAll(bean.list ?: emptyList())
            allUnavailableProductIds.addAll(bean.unavailableProductIds ?: emptyList())
        }
    }

    // One failed batch fails the whole query with the first error in batch order, and the merged
    // data is dropped.
    val error = results.firstNotNullOfOrNull { it.exceptionOrNull() }
    if (error != null) {
        return Result.failure(error)
    }

    return Result.success(
        ProductDetailListBean(
            list = allList.toList(),
            unavailableProductIds = allUnavailableProductIds.toList(),
            appInfo = appInfoBean
        )
    )
}
