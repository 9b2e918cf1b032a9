/*
 * Sets up the payment core at SDK start-up: first the log flag, then the client id and context,
 * then the payment API with its network implementation.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.startup.task.InitializeTask

/** Start-up task of the payment core (Core_TaskFactory). */
class TapPaymentCoreInitializer : InitializeTask {
    /**
     * TapPaymentCheckoutInitializer lists this class in dependsOn, so it is ordered after this
     * task.
     */
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapPaymentConfig.enableLog = options.enableLog
        TapPaymentCoreStarter.init(context, options.clientId)
        TapTapPayment.init(context, PaymentSDKNetImpl())
    }
}
