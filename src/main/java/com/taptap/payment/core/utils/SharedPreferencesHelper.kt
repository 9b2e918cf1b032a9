/*
 * Reads and writes strings in a private preferences file; putStringWithApplying writes with apply,
 * so the value is readable at once but reaches disk later.
 */
package com.taptap.payment.core.utils

import android.content.Context

/** The payment core's stored values. */
object SharedPreferencesHelper {
    private const val NAME = "tap_payment_core"

    private fun prefs(context: Context) = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getString(context: Context, key: String, defValue: String?): String? =
        prefs(context).getString(key, defValue)

    /**
     * A null value removes the key.
     */
    fun putStringWithApplying(context: Context, key: String, value: String?) {
        prefs(context).edit().putString(key, value).apply()
    }
}
