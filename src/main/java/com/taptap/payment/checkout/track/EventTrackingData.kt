/*
 * Holds one tracking event and flattens it into a string-only map with snake_case keys.
 */
package com.taptap.payment.checkout.track

import org.json.JSONObject

internal data class EventTrackingData(
    val action: String,
    val page: String? = null,
    val objectType: String? = null,
    val args: JSONObject? = null,
    val ctx: JSONObject? = null,
    val extra: JSONObject? = null
) {
    /**
     * Null fields are left out instead of being written as "null", and JSON fields are stored as
     * their toString text; for example, action "open" with only page "home" set gives
     * {action=open, page=home}.
     */
    fun toMap(): Map<String, String> {
        return buildMap {
            put("action", action)
            page?.let {
                put("page", it)
            }
            objectType?.let {
                put("object_type", it)
            }
            args?.let {
                put("args", it.toString())
            }
            ctx?.let {
                put("ctx", it.toString())
            }
            extra?.let {
                put("extra", it.toString())
            }
        }
    }
}
