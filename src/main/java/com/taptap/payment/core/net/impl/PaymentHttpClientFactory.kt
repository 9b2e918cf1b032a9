/*
 * Builds the TapHttp client used for payment calls, with authorization enabled.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.kit.internal.http.TapHttp

/**
 * 支付SDK的Http客户端
 */
internal object PaymentHttpClientFactory : () -> TapHttp {
    override fun invoke(): TapHttp {
        // Each call builds a new client, and enableLog is read at that moment.
        return TapHttp.newBuilder("TapPayment", "4.5.5")
            .setLogEnable(TapPaymentConfig.enableLog)
            .readTimeout(10000L)
            .enableAuthorization()
            .build()
    }
}
