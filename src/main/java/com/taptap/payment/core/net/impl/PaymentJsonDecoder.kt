/*
 * Decodes a JsonObject into the reified type T using the shared TapJson instance, and returns null
 * instead of throwing.
 */
package com.taptap.payment.core.net.impl

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

/**
 * 入参一个json, 指定一个类型.用json的序列化对json反序列化
 */
internal object PaymentJsonDecoder {
    /**
     * A null input returns null without logging anything.
     */
    inline operator fun <reified T> invoke(jsonObject: JsonObject?): T? {
        return jsonObject?.let { jsonObj ->
            val json = TapJson.json
            try {
                //json.serializersModule 是Json序列化时向对应的类中注册的适配器的模块,他由SerializersModule构成
                return@let json.decodeFromJsonElement(
                    json.serializersModule.serializer<T>(), jsonObj
                )
            } catch (e: Exception) {
                // A decode failure is logged here and then falls through to null, so callers
                // cannot tell it apart from a null input.
                TapLogger.loge("TapJson", throwable = e)
            }
            return@let null
        }
    }
}
