/*
 * Keeps a single WeChat pay callback: the pay activity registers it, WeChat's responses are passed
 * to it, and unRegister drops it.
 */
package com.taptap.payment.wechat

import com.tencent.mm.opensdk.modelbase.BaseResp

/** Hands WeChat's responses to the pay activity that registered for them. */
object WechatHandler {
    private const val PAYMENT_EXT_DATA = "taptap_payment_wechat_pay_ext_data"

    /**
     * There is only one slot: a second register replaces the first, and a response that arrives
     * with nothing registered is dropped.
     */
    private var callback: WechatPayResultCallback? = null

    fun register(callback: WechatPayResultCallback) {
        this.callback = callback
    }

    fun unRegister() {
        callback = null
    }

    fun sendPayResult(resp: BaseResp?) {
        callback?.onResponse(resp)
    }

    /**
     * An exact match with the marker constant decides whether a response belongs to this payment
     * flow.
     */
    fun isPaymentWechatPay(extData: String): Boolean = extData == PAYMENT_EXT_DATA
}

interface WechatPayResultCallback {
    fun onResponse(resp: BaseResp?)
}
