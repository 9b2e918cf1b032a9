/*
 * Answers ITapSDKManager from TapPaymentCoreStarter, so both values are empty strings before its
 * init.
 */
package com.taptap.payment.core.initializer

import com.taptap.payment.protocol.ITapSDKManager

class TapSDKManager : ITapSDKManager {
    override val packageName: String get() = TapPaymentCoreStarter.getPackageName()

    override fun getDeviceID(): String = TapPaymentCoreStarter.getDeviceID()
}
