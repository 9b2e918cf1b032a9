/*
 * The response handler that SdkDefaultParser asks first. A non-null Result it returns becomes the
 * call's result unchanged.
 */
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import kotlinx.serialization.json.JsonObject

/** Decides a response's outcome; null leaves a successful response to the data parser. */
interface ITapHttpResponseHandler<T> {
    fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>?
}
