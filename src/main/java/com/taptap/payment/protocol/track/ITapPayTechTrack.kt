/*
 * Lets provider modules mark their steps on the shared payment time line through a service. The
 * implementation forwards each call to TapPaymentTechnologyTrack.PaymentDuration.
 */
package com.taptap.payment.protocol.track

import com.taptap.sdk.servicemanager.ServiceManager

/** The payment time line, as a service for the provider modules. */
interface ITapPayTechTrack : ServiceManager.Service {
    /**
     * If the payment later fails, this type replaces "error" as the end_type, and this message
     * replaces the exception's message.
     */
    fun setPaymentDurationEndType(type: String, message: String)

    fun setPaymentDurationOpenUrlTime()

    fun setPaymentDurationReturnUrlTime()
}

class TapPayTechTrackImpl : ITapPayTechTrack {
    override fun setPaymentDurationEndType(type: String, message: String) =
        TapPaymentTechnologyTrack.PaymentDuration.endType(type, message)

    override fun setPaymentDurationOpenUrlTime() = TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()

    override fun setPaymentDurationReturnUrlTime() = TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
}
