/*
 * Decodes a product list payload into ProductDetailListBean. A null payload or any decoding
 * exception gives null, and the exception is logged under the TapJson tag.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

object ProductDetailListParser : (JsonObject?) -> ProductDetailListBean? {
    override fun invoke(json: JsonObject?): ProductDetailListBean? {
        return json?.let {
            try {
                TapJson.json.decodeFromJsonElement<ProductDetailListBean>(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }
    }
}
