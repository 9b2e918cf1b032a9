/*
 * Reads device facts from Build and the display metrics. Build values that are null come back as
 * empty strings.
 */
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.os.Build

object DeviceUtils {
    @JvmStatic
    fun getDeviceBrand(): String = Build.BRAND.orEmpty()

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL.orEmpty()

    /** [height, width] of the screen in pixels; zeros without a context. */
    @JvmStatic
    fun getDeviceSize(context: Context?): IntArray {
        val metrics = context?.resources?.displayMetrics ?: return intArrayOf(0, 0)
        // Height comes first: a 1080 by 2400 portrait screen gives [2400, 1080].
        return intArrayOf(metrics.heightPixels, metrics.widthPixels)
    }
}
