package com.taptap.sdk.kit.internal.bean

import kotlinx.serialization.Serializable

/** The server's answer: {"success": true, "data": {...}}; on failure data is a [TapHttpResponseError]. */
data class TapHttpResponse<T>(
    val success: Boolean?,
    val data: T?
)

/** The data of a failed answer, e.g. {"error":"business_code_error","code":1009,"msg":"..."}. */
@Serializable
data class TapHttpResponseError(
    val error: String? = null,
    val code: Int? = null,
    val msg: String? = null
)
