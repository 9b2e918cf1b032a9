/*
 * Fetches an order's detail through IAPNet.retry, passing ORDER_NOT_APPROVED, the error
 * fetchOrderDetail gives for unpaid orders.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.error.ErrorCode

suspend fun getOrderWithRetry(orderId: String): Result<PurchaseInternalBean> {
    return IAPNet.retry(ErrorCode.ORDER_NOT_APPROVED) {
        fetchOrderDetail(orderId)
    }
}
