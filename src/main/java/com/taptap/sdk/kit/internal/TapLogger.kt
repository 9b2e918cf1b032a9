/*
 * Wraps android.util.Log. Debug and info lines obey the enableLog switch that TapTapSdk.init sets,
 * while errors are always written.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    /** Debug and info lines are written only when the SDK options enable logging. */
    @JvmStatic
    var enableLog = false

    @JvmStatic
    fun logd(tag: String, msg: String) {
        if (enableLog) Log.d(tag, msg)
    }

    @JvmStatic
    fun logi(tag: String, msg: String) {
        if (enableLog) Log.i(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) {
        // With no message, the throwable's message is used, or else an empty string.
        Log.e(tag, msg ?: throwable?.message.orEmpty(), throwable)
    }
}

/**
 * Top-level shortcuts that call the same TapLogger methods.
 */
fun logi(tag: String, msg: String) = TapLogger.logi(tag, msg)

fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) = TapLogger.loge(tag, msg, throwable)
