/*
 * Exposes the app's package name and a device id as a service.
 */
package com.taptap.payment.protocol

import com.taptap.sdk.servicemanager.ServiceManager

/** What the payment core knows of the app, for the provider modules. */
interface ITapSDKManager : ServiceManager.Service {
    val packageName: String

    fun getDeviceID(): String
}
