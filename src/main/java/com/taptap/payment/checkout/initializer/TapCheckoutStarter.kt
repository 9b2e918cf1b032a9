/*
 * Records the context, client id and region once per process. Later init calls only log a message
 * and keep the first values.
 */
package com.taptap.payment.checkout.initializer

import android.content.Context

import com.taptap.sdk.kit.internal.TapLogger

import java.lang.ref.WeakReference

/**
 * 模块启动器
 */
object TapCheckoutStarter {

    const val TAG = "TapCheckoutInternal"

    @Volatile
    private var hasInited: Boolean = false
    fun hasInited(): Boolean {
        return hasInited
    }

    /**
     * The context is held weakly, so get() can return null once it is collected, even after init.
     */
    var context: WeakReference<Context> = WeakReference(null)
    internal var clientId: String = ""
    /**
     * Keeps the default of 1 until init sets it.
     */
    internal var region: Int = 1

    fun init(context: Context, clientId: String, region: Int) {
        if (hasInited) {
            TapLogger.logd(TAG, "TapPaymentInternal has been inited")
            return
        }
        hasInited = true
        this.context = WeakReference(context)
        this.clientId = clientId
        this.region = region
    }

}
