package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.alipay.sdk.app.PayTask
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleCallbacks
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AlipayCNNativeActivity : Activity() {
    private val techTrack by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java) as ITapPayTechTrack
    }
    /**
     * Cleared as soon as payV2 returns or throws, so the foreground timer cannot report a second
     * result after the real one.
     */
    private val shouldExecuteForeground = AtomicBoolean(true)
    private val callbackScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            super.onActivityCreated(activity, savedInstanceState)
        }

        override fun onActivityStarted(activity: Activity) {
            super.onActivityStarted(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            super.onActivityResumed(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            super.onActivityPaused(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            super.onActivityStopped(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            super.onActivitySaveInstanceState(activity, outState)
        }

        override fun onActivityDestroyed(activity: Activity) {
            super.onActivityDestroyed(activity)
        }

        override fun onForeground(context: Context) {
            super.onForeground(context)
            // After the app returns to the foreground, wait 1500 ms; if payV2 still has not
            // returned, finish with a null error.
            callbackScope.launch {
                delay(1500)
                if (shouldExecuteForeground.get()) {
                    // 回到前台 1.5s 后仍未收到支付回调，直接结束
                    returnResult(
                        null
                    )
                }
            }
        }

        override fun onBackground(context: Context) {
            super.onBackground(context)

        }
    }

    private val payScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    internal var orderInfoStr = ""

    fun paramsPayResult(
        resultStatus: String?,
        result: String?
    ) {
        TapLogger.logd(TAG, "alipaycn result code: $resultStatus, msg:$result")
        // 9000, 8000 and 6004 all map to no error, so the caller gets the same null result as for
        // success.
        val error = when (resultStatus) {
            "9000", "8000", "6004" -> {
                null
            }

            "6001" -> {
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_cancel", result ?: "")
                //取消支付
                PaymentException(
                    code = ErrorCode.PAYMENT_CANCEL,
                    message = getString(R.string.page_purchase_on_payment_canceled)
                )
            }

            "6002" -> {
                //网络连接异常
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed", result ?: "")
                PaymentException(
                    code = ErrorCode.NETWORK_ERROR,
                    message = getString(R.string.page_purchase_on_network_error)
                )
            }

            else -> {
                // Any other status fails with the returned memo as message, or the localized
                // fallback when memo is null.
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed", result ?: "")
                // 其它错误码
                PaymentException(
                    code = ErrorCode.PAYMENT_FAILED,
                    message = result
                        ?: getString(R.string.page_purchase_on_payment_failed)
                )
            }
        }
        returnResult(error)
    }

    private fun pay() {
        val alipay = PayTask(this)

        // 调用支付接口，获取支付结果
        techTrack?.setPaymentDurationOpenUrlTime()
        payScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // payV2 blocks until the payment flow ends, so it runs on IO; the result
                    // handlers run back on Main because payScope uses Dispatchers.Main.
                    alipay.payV2(orderInfoStr, true)
                }
            }.onSuccess {
                // Clear the flag before reporting so a pending foreground timer sees it and skips
                // its own result.
                shouldExecuteForeground.set(false)
                techTrack?.setPaymentDurationReturnUrlTime()
                paramsPayResult(it["resultStatus"], it["memo"])
            }.onFailure {
                shouldExecuteForeground.set(false)
                techTrack?.setPaymentDurationReturnUrlTime()
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_throw_error", it.message ?: "")
                returnResult(
                    PaymentException(
                        code = ErrorCode.PAYMENT_FAILED,
                        message = it.message
                            ?: getString(R.string.page_purchase_on_payment_failed)
                    )
                )
            }
        }
    }


    /**
     * The callback is invoked before finish so the result is delivered even if the activity is
     * torn down right after.
     */
    internal fun returnResult(throwable: Throwable?) {
        alipayCNResultCallback?.onResult(throwable)
        finish()
    }

    /**
     * Wrapping the context makes getString return the localized error messages.
     */
    public override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty order string passed straight to payV2.
        orderInfoStr = intent.getStringExtra(EXTRA_APP_PAY_ORDER_INFO) ?: ""

        pay()
    }


    override fun onDestroy() {
        super.onDestroy()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        // Cancels any pending foreground timer so it cannot report after destruction.
        callbackScope.cancel()
    }

    companion object {
        const val EXTRA_APP_PAY_ORDER_INFO = "order_app_pay_order_info"
        private const val TAG = "AlipayCNNativeActivityLog"
    }
}
