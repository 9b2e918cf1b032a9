/*
 * Runs an Alipay China payment for one transaction: it decodes the order data from the provider
 * parameters, picks a native or web screen by payment method, and starts that screen on the main
 * thread. It then suspends until the screen reports back. Screens report through the shared
 * alipayCNResultCallback, which this instance installs at construction; the callback completes the
 * asyncResult deferred with null or a Throwable. register must run first so that the weakly held
 * activity is available. preparePayment should run before each payment so that a fresh deferred is
 * awaited. A null report becomes success with the unchanged transaction, and any Throwable becomes
 * a failure.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Intent

import com.alipay.sdk.app.EnvUtils
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.annotation.Service

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer

import java.lang.ref.WeakReference

@Service
class AlipayCNPayment : IPayment {
    override val provider: String = PROVIDER
    /**
     * Completed once per payment by the result callback, where null means the screen reported no
     * error. Only the first completion counts, so later reports for the same payment are ignored.
     */
    private var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()
    /**
     * Held weakly so that a finished activity is not kept alive. It starts empty, so
     * processPayment fails with "activity is null" until register is called.
     */
    private var activityRef: WeakReference<Activity> = WeakReference(null)

    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }

    init {
        // The callback reads the asyncResult field at the moment it fires instead of capturing one
        // deferred. After preparePayment swaps in a new deferred, results therefore go to the
        // payment that is currently awaiting.
        alipayCNResultCallback = object : AlipayCNResultInternalCallback {
            override fun onResult(e: Throwable?) {
                asyncResult.complete(e)
            }
        }
        // RND builds talk to the Alipay sandbox environment
        if (TapTapKit.isRND()) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX)
        }
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        return TradeCreationParams(null, null)
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the old deferred makes any coroutine still awaiting it throw a cancellation
        // exception instead of waiting on. The new deferred then receives the next report.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(
        taptapTransaction: TapTapTransaction,
        processPaymentParamsBean: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // Decoding yields null both when providerParams is absent and when it does not match the
        // AlipayCN shape, so both cases end in the same "orderInfo is null" failure below.
        val orderInfo =
            processPaymentParamsBean.providerParams?.let { providerParam ->
                // Malformed provider params are logged and treated as missing
                try {
                    val json = TapJson.json
                    json.decodeFromJsonElement(
                        json.serializersModule.serializer<ProviderParamsBean.AlipayCN>(),
                        providerParam
                    )
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", null, e)
                    null
                }
            }
        if (orderInfo == null) {
            techTrack?.setPaymentDurationEndType(
                "alipay_cn_order_info_is_null",
                "orderInfo is null"
            )
            return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "orderInfo is null"))
        }
        val activity = activityRef.get()
        if (activity == null) {
            techTrack?.setPaymentDurationEndType(
                "alipay_cn_pay_provider_error",
                "activity is null"
            )
            return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "activity is null"))
        }
        // Each branch checks its own field. The app method needs orderStr and opens the native
        // screen, and the wap method needs orderUrl and opens the web screen. Any other method
        // fails before a screen starts, so asyncResult is never awaited.
        when (processPaymentParamsBean.paymentMethod) {
            APP_PAY_METHOD -> {
                val orderInfoStr = orderInfo.orderStr
                if (orderInfoStr.isNullOrEmpty()) {
                    techTrack?.setPaymentDurationEndType(
                        "alipay_cn_pay_provider_error",
                        "orderInfoStr is null"
                    )
                    return Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "app orderInfoStr is null"
                        )
                    )
                }
                val intent = Intent(activity, AlipayCNNativeActivity::class.java).apply {
                    putExtra("order_app_pay_order_info", orderInfoStr)
                }
                // The screen is launched on the main dispatcher. The coroutine then returns to its
                // own context before it awaits the result.
                withContext(Dispatchers.Main) {
                    activity.startActivity(intent)
                }
            }
            H5_PAY_METHOD -> {
                val orderUrl = orderInfo.orderUrl
                if (orderUrl.isNullOrEmpty()) {
                    techTrack?.setPaymentDurationEndType(
                        "alipay_cn_pay_provider_error",
                        "orderUrl is null"
                    )
                    return Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "h5 orderUrl is null"
                        )
                    )
                }
                val intent = Intent(activity, AlipayCNWebActivity::class.java).apply {
                    putExtra(AlipayCNWebActivity.EXTRA_ALIPAY_PAY_URL, orderUrl)
                }
                withContext(Dispatchers.Main) {
                    activity.startActivity(intent)
                }
            }
            else -> {
                techTrack?.setPaymentDurationEndType(
                    "alipay_cn_pay_provider_error",
                    "unknown payment method"
                )
                return Result.failure(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "unknown payment method"
                    )
                )
            }
        }
        // Suspends with no timeout until a screen reports through the callback, or until
        // preparePayment cancels this deferred.
        val exp = asyncResult.await()
        return if (exp != null) {
            Result.failure(exp)
        } else {
            Result.success(taptapTransaction)
        }
    }

    override fun register(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params?) {
        super.setParams(params)
    }

    companion object {
        const val PROVIDER = "alipay_cn"
        const val APP_PAY_METHOD = "alipay_cn_app"
        const val H5_PAY_METHOD = "alipay_cn_wap"
    }
}
