/*
 * Holds the application context for kit code and answers whether the app is debuggable.
 */
package com.taptap.sdk.kit.internal

import android.content.Context

/**
 * context is lateinit, so reading it before TapTapSdk.init sets it throws; isRND reads it too.
 */
object TapTapKit {
    /** The application context, set by TapTapSdk.init. */
    @JvmStatic
    lateinit var context: Context

    /** True only in a debuggable (development) build of the app. */
    @JvmStatic
    fun isRND(): Boolean =
        (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
