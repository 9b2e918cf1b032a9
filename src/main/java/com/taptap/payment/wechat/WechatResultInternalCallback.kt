/*
 * Declares the callback, and the module-wide slot for it, through which WeChat pay results are
 * reported as an optional error.
 */
package com.taptap.payment.wechat

interface WechatResultInternalCallback {
    fun onResult(error: Throwable?)
}

/** Set by WechatPayment; the pay activities report each result through it. */
internal var wechatResultCallback: WechatResultInternalCallback? = null
