/*
 * Stores the licence timestamps and the last purchase data in the private tap_license_settings
 * preferences file, reached through TapTapKit's context. Every property reads the file on each
 * access, so it reflects the latest save.
 */
package com.taptap.sdk.license.utils

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.kit.internal.TapTapKit

/** What the licence checks recorded, kept in the app's SharedPreferences. */
object LicenseSettings {
    private const val KEY_LICENSED_DATE = "licensed_date"
    private const val KEY_LICENSE_AFTER_FIVE_DAYS = "license_after_five_days"
    private const val KEY_PURCHASE_DATA = "purchase_data"

    private val prefs: SharedPreferences
        get() = TapTapKit.context.getSharedPreferences("tap_license_settings", Context.MODE_PRIVATE)

    /** True once a check through the store client has granted the licence on this device. */
    val licensed: Boolean
        get() = licensedDate != 0L

    /** When the licence was first granted (ms), 0 before that. */
    val licensedDate: Long
        get() = prefs.getLong(KEY_LICENSED_DATE, 0L)

    /** When a later check granted it again (ms), 0 before that. */
    val licenseAfterFiveDays: Long
        get() = prefs.getLong(KEY_LICENSE_AFTER_FIVE_DAYS, 0L)

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so
     * licensed reads true straight after. Calling this again moves the date to the current time.
     */
    fun saveLicensedDate() = prefs.edit().putLong(KEY_LICENSED_DATE, System.currentTimeMillis()).apply()

    fun saveLicenseAfterFiveDays() = prefs.edit().putLong(KEY_LICENSE_AFTER_FIVE_DAYS, System.currentTimeMillis()).apply()

    fun getPurchaseData(): String? = prefs.getString(KEY_PURCHASE_DATA, null)

    fun savePurchaseData(data: String) = prefs.edit().putString(KEY_PURCHASE_DATA, data).apply()
}
