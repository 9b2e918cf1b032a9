/*
 * Re-exposes the kit's device brand, model and screen size to the payment modules.
 */
package com.taptap.payment.protocol.utils

import android.content.Context
import com.taptap.sdk.kit.internal.utils.DeviceUtils

object TapDeviceUtils {
    /**
     * Getters, so each read calls DeviceUtils again.
     */
    val deviceBrand: String get() = DeviceUtils.getDeviceBrand()

    val deviceModel: String get() = DeviceUtils.getDeviceModel()

    /** [height, width] in pixels. */
    fun getDeviceSize(context: Context?): IntArray = DeviceUtils.getDeviceSize(context)
}
