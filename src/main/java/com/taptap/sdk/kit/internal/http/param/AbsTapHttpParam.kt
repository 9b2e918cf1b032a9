/*
 * Collects one request's parts for TapHttp, which builds the OkHttp request from them. The self
 * type P lets addQuery and addBody return the subclass, so calls can be chained, as with
 * TapHttpParam.
 */
package com.taptap.sdk.kit.internal.http.param

import com.taptap.sdk.kit.internal.http.TapHttp
import org.json.JSONObject

/** One request: method, path under the base URL, query and JSON body. */
abstract class AbsTapHttpParam<P : AbsTapHttpParam<P>>(
    internal val http: TapHttp,
    internal val method: String,
    internal val path: String,
) {
    /**
     * LinkedHashMap keeps the query parameters in the order they were added. Adding a key again
     * replaces its value.
     */
    internal val query = LinkedHashMap<String, String>()
    internal var body: JSONObject? = null

    /** A null value is left out. */
    fun addQuery(key: String, value: String?): P {
        if (value != null) query[key] = value
        return self()
    }

    fun addBody(body: JSONObject): P {
        this.body = body
        return self()
    }

    @Suppress("UNCHECKED_CAST")
    private fun self(): P = this as P
}

class TapHttpParam internal constructor(http: TapHttp, method: String, path: String) :
    AbsTapHttpParam<TapHttpParam>(http, method, path)
