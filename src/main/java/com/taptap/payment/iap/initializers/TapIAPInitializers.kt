/*
 * Runs the IAP start-up task. TapTapSdk runs it only after the checkout initializer named in
 * dependsOn has run.
 */
package com.taptap.payment.iap.initializers

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

/** Start-up of the IAP module, after the checkout module. */
@Initialize(dependsOn = ["com.taptap.payment.checkout.initializer.TapPaymentCheckoutInitializer"])
class TapIAPInitializers : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        // Only the client id from the options is passed on.
        TapIAPStarter.init(context, options.clientId)
    }
}
