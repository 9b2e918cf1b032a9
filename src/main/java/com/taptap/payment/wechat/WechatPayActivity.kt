/*
 * Runs one WeChat Pay request built from order parameters passed in the launching intent, then
 * reports the outcome to wechatResultCallback and finishes. onCreate reads the parameters,
 * registers a result callback with WechatHandler, and then processPayment sends a PayReq tagged
 * with a fixed extData marker. WeChat's reply comes back through onNewIntent, wxApi.handleIntent
 * and onResp, which forwards it to WechatHandler; the registered callback filters the reply by
 * marker and prepayId. A foreground listener also reports success if no reply has arrived 1500 ms
 * after the app returns, and shouldExecuteForeground is the flag shared by both paths.
 */
package com.taptap.payment.wechat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleCallbacks
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WechatPayActivity : Activity(), IWXAPIEventHandler {

    /**
     * Created on first use, so it reads appId at that moment; the first access is isWXInstalled in
     * processPayment, after onCreate has filled appId. NONE adds no locking, and every shown
     * access runs on the main thread.
     */
    private val wxApi: IWXAPI by lazy(LazyThreadSafetyMode.NONE) {
        val wxApi = WXAPIFactory.createWXAPI(TapTapKit.context, appId, true)
        wxApi.registerApp(appId)
        wxApi
    }

    private var method: String? = null
    private var needAuthCode = false

    private val job = Job()
    /**
     * Main-thread scope tied to job; onDestroy cancels job, which stops a pending sendReq or the
     * foreground timer once the activity is gone.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * May resolve to null, in which case every ?. call skips tracking.
     */
    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }

    // 以下参数来自 order
    private var appId: String? = null
    private var partnerId: String? = null
    private var prepayId: String? = null
    private var nonceStr: String? = null
    private var timestamp: String? = null
    private var packageValue: String? = null
    private var sign: String? = null
    private var transactionId: String? = null

    private fun initPayResultCallback() {
        WechatHandler.register(object : WechatPayResultCallback {
            override fun onResponse(resp: BaseResp?) {

                // Cleared before the source check, so even a reply that is then ignored stops the
                // foreground timer from reporting success.
                shouldExecuteForeground.set(false)

                Log.d(TAG, "onResp errCode:${resp?.errCode}, errStr:${resp?.errStr}")

                // 微信调起来，不一定是支付回调，有可能是授权的回调
                val payResp = resp as? PayResp
                // A response that is not a PayResp, such as an auth reply, yields a null cast and
                // reaches this check with an empty extData; only replies carrying the marker set
                // in processPayment go on.
                if (!WechatHandler.isPaymentWechatPay(payResp?.extData ?: "")) {
                    // 来源不是 Taptap，说明不是 Taptap 调用的支付，直接忽略
                    return
                }

                val prepayId = payResp?.prepayId ?: ""
                // Success needs both errCode 0 and a prepayId equal to this order's; an errCode of
                // 0 with a different prepayId is reported as PAYMENT_FAILED.
                if (resp?.errCode == 0 && prepayId == this@WechatPayActivity.prepayId) {
                    returnResult(null)
                } else {
                    techTrack?.setPaymentDurationEndType(
                        "provider_error",
                        resp?.errStr ?: ""
                    )
                    val error = PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        resp?.errStr ?: ""
                    )
                    returnResult(error)
                }
            }

        })
    }

    private fun isWXInstalled() = wxApi.isWXAppInstalled

    private fun processPayment() {
        // Checked before the open time is tracked, so a missing WeChat app ends the duration as
        // provider_error and finishes at once.
        if (!isWXInstalled()) {
            techTrack?.setPaymentDurationEndType(
                "provider_error",
                "Wechat is not installed"
            )
            val error = PaymentException(
                ErrorCode.PAYMENT_WECHAT_NOT_INSTALLED,
                "Wechat is not installed"
            )
            returnResult(error)
            return
        }
        techTrack?.setPaymentDurationOpenUrlTime()

        val req = PayReq().apply {
            // 微信的 API 调起支付
            this.appId = this@WechatPayActivity.appId
            this.partnerId = this@WechatPayActivity.partnerId
            this.prepayId = this@WechatPayActivity.prepayId
            this.nonceStr = this@WechatPayActivity.nonceStr
            this.timeStamp = this@WechatPayActivity.timestamp
            this.packageValue = this@WechatPayActivity.packageValue
            this.sign = this@WechatPayActivity.sign
            this.extData = "taptap_payment_wechat_pay_ext_data"
        }

        // A normal return from sendReq only means the request was handed to WeChat; the payment
        // result arrives later through onResp. Only an exception thrown here is turned into
        // PAYMENT_FAILED.
        scope.launch {
            try {
                wxApi.sendReq(req)
            } catch (e: Exception) {
                Log.e(TAG, "processPayment error: $e")
                techTrack?.setPaymentDurationEndType(
                    "provider_error",
                    e.message ?: ""
                )
                val error = PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    e.message ?: ""
                )
                returnResult(error)
            }
        }

    }

    /**
     * 你并不能靠这个来判断是否真的支付成功
     * 因为有可能支付成功，但是微信没有回调，留意被动调起的场景，也就是在 onForeground 中也需要调用这个方法
     * 然后自己跟服务端做二次确认
     */
    fun returnResult(error: Throwable?) {
        wechatResultCallback?.onResult(error)
        // Finishing leads to onDestroy, which unregisters the handler callback and cancels job.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the request is sent, so the return from WeChat to this app is seen by
        // onForeground.
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(lifecycleCallbacks)

        appId = intent.getStringExtra("wechat_app_id")
        partnerId = intent.getStringExtra("wechat_partner_id")
        prepayId = intent.getStringExtra("wechat_prepay_id")
        nonceStr = intent.getStringExtra("wechat_nonce_str")
        timestamp = intent.getStringExtra("wechat_timestamp")
        packageValue = intent.getStringExtra("wechat_package")
        sign = intent.getStringExtra("wechat_sign")

        // The callback must be registered before processPayment, or a fast reply would find no
        // receiver.
        initPayResultCallback()
        processPayment()
    }

    override fun onDestroy() {
        super.onDestroy()
        WechatHandler.unRegister()
        job.cancel()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent, because WeChat returns its result in it; handleIntent parses it
        // and calls onReq or onResp on this activity.
        this.intent = intent
        if (intent != null) {
            wxApi.handleIntent(intent, this)
        }
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq type:${req?.type}, openId:${req?.openId}, transaction:${req?.transaction}")
    }

    /**
     * onResp 表示微信支付已经回调，这里还不能直接设置支付成功，因为发出去的消息是指令，需要微信自身执行，微信的结果放到这里回调的
     */
    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "onResp errCode:${resp?.errCode}, errStr:${resp?.errStr}")
        // Routing through WechatHandler lets the callback from initPayResultCallback apply the
        // marker and prepayId checks.
        WechatHandler.sendPayResult(resp)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // 首次启动的参数在 onCreate 中读取，以下只是恢复保存过的变量

        appId = savedInstanceState.getString("wechat_app_id")
        partnerId = savedInstanceState.getString("wechat_partner_id")
        prepayId = savedInstanceState.getString("wechat_prepay_id")
        nonceStr = savedInstanceState.getString("wechat_nonce_str")
        timestamp = savedInstanceState.getString("wechat_timestamp")
        packageValue = savedInstanceState.getString("wechat_package")
        sign = savedInstanceState.getString("wechat_sign")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // 在这里要存一下数据
        outState.putString("transaction", transactionId)
        // Same keys as the intent extras, read back in onRestoreInstanceState.
        outState.putString("wechat_app_id", appId)
        outState.putString("wechat_partner_id", partnerId)
        outState.putString("wechat_prepay_id", prepayId)
        outState.putString("wechat_nonce_str", nonceStr)
        outState.putString("wechat_timestamp", timestamp)
        outState.putString("wechat_package", packageValue)
        outState.putString("wechat_sign", sign)
        super.onSaveInstanceState(outState)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with TapLocalizeUtil so this activity uses its localized context.
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    /**
     * Stays true until a WeChat response reaches the registered callback; read by the foreground
     * timer.
     */
    val shouldExecuteForeground = AtomicBoolean(true)

    private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {

        override fun onForeground(context: Context) {
            super.onForeground(context)
            // 用户点了取消，回到页面的时候没有任何提示
            // 回到应用后 1.5 秒内没有收到支付回调，直接返回结果
            scope.launch {
                // Example: the app returns at time T. If a reply clears the flag before T+1500 ms,
                // nothing happens here; otherwise returnResult(null) reports success without a
                // reply. Per returnResult's note, the caller must confirm it with the server.
                delay(1500)

                withContext(Dispatchers.Main) {
                    // 看一看是不是已经回调了
                    if (shouldExecuteForeground.get()) {
                        returnResult(null)
                    }
                }
            }

        }

    }

    companion object {
        private const val TAG = "WechatActivity"
    }
}
