/*
 * Parses a response body into a Result. SdkDefaultParser reads the JSON envelope's success flag
 * and data object. In one form, a handler decides and a data parser builds the value. In the
 * Gson-type form, errorMapper maps a failed envelope's error, and kotlinx.serialization decodes
 * the data. Every exception inside parse, from malformed JSON to a failed decode, is returned as a
 * failed Result and is not thrown.
 */
package com.taptap.sdk.kit.internal.http.hanlder

import com.google.gson.reflect.TypeToken
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

/** Turns a response body into the call's result. */
abstract class TapHttpParser<T> {
    abstract fun parse(body: String): Result<T>

    /**
     * The SDK's {success, data} answers, in two forms: a response handler with a data parser, or
     * a Gson type with a mapper of the failure's error.
     */
    class SdkDefaultParser<T> private constructor(
        private val handler: ITapHttpResponseHandler<T>?,
        private val dataParser: ((JsonObject) -> T?)?,
        private val type: TypeToken<T>?,
        private val errorMapper: ((TapHttpResponseError?) -> Throwable)?,
    ) : TapHttpParser<T>() {
        constructor(handler: ITapHttpResponseHandler<T>, dataParser: (JsonObject) -> T?) :
            this(handler, dataParser, null, null)

        constructor(type: TypeToken<T>, errorMapper: (TapHttpResponseError?) -> Throwable) :
            this(null, null, type, errorMapper)

        @Suppress("UNCHECKED_CAST")
        override fun parse(body: String): Result<T> = runCatching {
            // A body that is not a JSON object, an empty one included, throws here and so becomes
            // a failed Result.
            val root = TapJson.json.parseToJsonElement(body).jsonObject
            val success = root["success"]?.jsonPrimitive?.booleanOrNull
            val data = root["data"] as? JsonObject
            if (handler != null) {
                // runCatching is inline, so this return leaves parse itself, and the handler's
                // Result is passed on without being wrapped again.
                handler.handleResponse(TapHttpResponse(success, data))?.let { return it }
                // A missing data object reaches the data parser as an empty object, never as null.
                return@runCatching dataParser!!(data ?: JsonObject(emptyMap())) as T
            }
            // Anything but a true success counts as a failure, including a missing or non-boolean
            // flag. Data that does not decode as an error reaches errorMapper as null.
            if (success != true) {
                val error = data?.let { runCatching { TapJson.json.decodeFromJsonElement<TapHttpResponseError>(it) }.getOrNull() }
                return Result.failure(errorMapper!!(error))
            }
            TapJson.json.decodeFromJsonElement(serializer(type!!.type), root["data"] ?: JsonNull) as T
        }
    }
}
