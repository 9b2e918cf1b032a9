/*
 * Passes the SDK options' client id and region to TapCheckoutStarter when start-up runs this task;
 * nothing else is read from the options.
 */
package com.taptap.payment.checkout.initializer

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

/** Start-up of the checkout module, after the payment core. */
@Initialize(dependsOn = ["com.taptap.payment.core.initializer.TapPaymentCoreInitializer"])
class TapPaymentCheckoutInitializer : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapCheckoutStarter.init(context, options.clientId, options.region)
    }
}
