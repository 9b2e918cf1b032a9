/*
 * Holds the one-time IAP setup. Every call to init records a business trace, but only the first
 * call stores the context and clientId. Later calls only log and return.
 */
package com.taptap.payment.iap.initializers

import android.content.Context
import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger
import java.lang.ref.WeakReference

/**
 * IAP 初始化入口，只在首次调用 [init] 时保存上下文与 clientId
 */
object TapIAPStarter {

    const val TAG = "TapIAPInternal"
    var clientId: String = ""
        private set

    @Volatile
    private var hasInited: Boolean = false


    fun hasInited() = hasInited


    fun init(context: Context, clientId: String) {
        PaymentTrackManager.traceBusiness(mapOf("action" to "init"))
        if (hasInited) {
            TapLogger.logd(TAG,"TapPaymentInternal has been inited")
            return
        }
        hasInited = true
        this.context = WeakReference(context)
        this.clientId = clientId
    }

    /**
     * Holds no context until the first init. The reference is weak, so get() can return null once
     * the context is released.
     */
    var context: WeakReference<Context> = WeakReference<Context>(null)


}
