/*
 * Lets public APIs check that TapTapSdk.init has run before they do any work.
 */
package com.taptap.sdk.initializer.api.check

import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.TapLogger

object TapSdkChecker {
    /** True once TapTapSdk.init has run; logs an error otherwise. */
    @JvmStatic
    fun checkInitialize(): Boolean {
        // isInitialized turns true before the start-up tasks run, so checks made from inside a
        // task pass.
        if (!TapTapSdk.isInitialized) TapLogger.loge("TapSdkChecker", "TapTapSdk is not initialized, call TapTapSdk.init first")
        return TapTapSdk.isInitialized
    }
}
