/*
 * Implemented by each module, as LicenseInitializeTask does. The options carry settings such as
 * the region.
 */
package com.taptap.sdk.startup.task

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions

/** A module's start-up work, run once by TapTapSdk.init. */
interface InitializeTask {
    fun execute(context: Context, options: TapTapSdkOptions)
}
