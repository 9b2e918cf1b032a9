/*
 * Builds the TapHttp client for the payment module, with authorization enabled and logging
 * switched by TapPaymentConfig.enableLog.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.kit.internal.http.TapHttp

object IAPNetHttpClientFactory : () -> TapHttp {
    override fun invoke(): TapHttp {
        return TapHttp.newBuilder("TapPayment", "4.5.5")
            .setLogEnable(TapPaymentConfig.enableLog)
            .enableAuthorization()
            .build()
    }
}
