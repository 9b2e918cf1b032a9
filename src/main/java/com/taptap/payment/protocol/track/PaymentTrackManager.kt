/*
 * Looks up the OpenLogService on every call and reports the params, under their action, to the
 * reporter for the technology or business module.
 */
package com.taptap.payment.protocol.track

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.servicemanager.ServiceManager

/** Sends the payment modules' events to the app's business log, each under its "action". */
object PaymentTrackManager {
    /**
     * Null when no OpenLogService is registered, in which case the event is dropped.
     */
    private fun openlog(module: String) =
        ServiceManager.getService(OpenLogService::class.java)?.obtainOpenlog(module, "4.5.5")

    fun traceTechnology(params: Map<String, String>) {
        // A map without an "action" key is reported under an empty action.
        openlog("TapPaymentTechnology")?.reportBusinessLog(params["action"] ?: "", params)
    }

    fun traceBusiness(params: Map<String, String>) {
        openlog("TapPayment")?.reportBusinessLog(params["action"] ?: "", params)
    }
}
