/*
 * Implements the WeChat payment provider, which supports two flows: a native app payment and an H5
 * web payment. processPayment picks the flow from the payment method. It then decodes and checks
 * the provider params and starts a dedicated activity on the main thread. Finally it suspends on
 * IO until the shared asyncResult deferred is completed by the result callback that init installs.
 * register must supply a live activity before paying, because both flows fail without one.
 * preparePayment must run before each payment, because a completed deferred would otherwise return
 * its old result at once. getTradeCreationParams supplies a device-info JSON and the result deep
 * link for trade creation.
 */
package com.taptap.payment.wechat

import android.app.Activity
import android.content.Intent
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.protocol.utils.TapDeviceUtils
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.annotation.Service
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import java.lang.ref.WeakReference
import java.util.TimeZone
import java.util.concurrent.CancellationException

@Service
class WechatPayment : IPayment {

    companion object {
        /**
         * End type reported to techTrack whenever a flow stops before any payment activity starts.
         */
        const val PROVIDER_ERROR_END_TYPE = "provider_error"
        const val PROVIDER = "wechat_pay"
        /**
         * Matched exactly against paymentMethod; any other value, including null, fails with
         * PAYMENT_PARAMS_ERROR.
         */
        const val WECHAT_PAY_APP = "wechat_pay_app"
        const val WECHAT_PAY_H5 = "wechat_pay_h5"
        const val TAG = "WechatPayment"
        /**
         * Intent extra keys for WechatPayActivity, each carrying one field of the decoded
         * WechatApp content.
         */
        const val WECHAT_NONCE_STR = "wechat_nonce_str"
        const val WECHAT_PACKAGE = "wechat_package"
        const val WECHAT_TIMESTAMP = "wechat_timestamp"
        const val WECHAT_SIGN = "wechat_sign"
        const val WECHAT_APP_ID = "wechat_app_id"
        const val WECHAT_PREPAY_ID = "wechat_prepay_id"
        const val WECHAT_PARTNER_ID = "wechat_partner_id"

        /**
         * Keys for the transaction id, method and H5 url extras.
         */
        const val ARG_TRANSACTION_KEY = "transaction"
        const val ARG_METHOD_KEY = "method"
        const val ARG_PAY_URL_KEY = "url"
        const val ARG_ERROR_KEY = "error"

        /**
         * Resolved at most once per process and may be null, in which case the device id falls
         * back to an empty string.
         */
        private val tapSDKManager: ITapSDKManager? by lazy {
            ServiceManager.getService(ITapSDKManager::class.java)
        }

        fun createResultUrl(): String {
            return "com.taptap.payment://${tapSDKManager?.packageName}/wechat_pay/result"
        }
    }

    /**
     * Weak, so the provider does not keep a finished activity alive; it holds nothing until
     * register is called.
     */
    private var context: WeakReference<Activity>

    // Completed by the WeChat result callback with the payment error, or null on success.
    internal var asyncResult = CompletableDeferred<Throwable?>()

    /**
     * Optional tracker; every call on it is skipped when no service is found.
     */
    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }

    init {
        // Assigning here means the most recently constructed instance receives WeChat results, and
        // it completes whatever deferred asyncResult holds at that moment.
        wechatResultCallback =
            object : WechatResultInternalCallback {
                override fun onResult(error: Throwable?) {
                    asyncResult.complete(error)
                }
            }
        context = WeakReference(null)
    }

    /**
     * Builds a flat string-to-string map and encodes it as a JSON object, with key order not fixed
     * by HashMap. Screen entries are added only while the registered activity is still reachable.
     * Index 0 of getDeviceSize is used as height and index 1 as width.
     */
    private fun deviceData(): String {
        val deviceData = HashMap<String, String>().apply {
            put("osType", "ANDROID")
            put("deviceTokenId", tapSDKManager?.getDeviceID() ?: "")
            put("timeZone", TimeZone.getDefault().id)
            put("deviceBrand", TapDeviceUtils.deviceBrand)
            put("deviceModel", TapDeviceUtils.deviceModel)
            context.get()?.let {
                put("screenHeight", TapDeviceUtils.getDeviceSize(it)[0].toString())
                put("screenWidth", TapDeviceUtils.getDeviceSize(it)[1].toString())
            }
        }

        return Json.encodeToString(deviceData)
    }

    override val provider: String get() {
        return PROVIDER
    }

    override fun register(activity: Activity) {
        // Replaces any earlier activity, so only the latest registered one launches payment
        // screens.
        context = WeakReference(activity)
    }

    override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params?) {
        super.setParams(params)
    }

    override fun preparePayment() {
        super.preparePayment()
        // A coroutine still awaiting the old deferred gets a CancellationException, which the
        // flows map to PAYMENT_CANCEL. The fresh deferred then waits for the next callback.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processPaymentParamsBean: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        return if (processPaymentParamsBean.paymentMethod == WECHAT_PAY_APP) {
            processAppPayment(transaction, processPaymentParamsBean)
        } else if (processPaymentParamsBean.paymentMethod == WECHAT_PAY_H5) {
            processH5Payment(transaction, processPaymentParamsBean)
        } else {
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "unknown payment method"
                )
            )
        }
    }

    private suspend fun processAppPayment(
        transaction: TapTapTransaction,
        processPaymentParamsBean: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // Decode failures are logged and treated like missing params, giving PAYMENT_PARAMS_ERROR.
        val content: ProviderParamsBean.WechatApp? =
            processPaymentParamsBean.providerParams?.let {
                try {
                    TapJson.json.decodeFromJsonElement<ProviderParamsBean.WechatApp>(it)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", null, e)
                    null
                }
            }

        if (content == null) {
            techTrack?.setPaymentDurationEndType(
                PROVIDER_ERROR_END_TYPE,
                "WECHAT CONTENT is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "WECHAT CONTENT is null"
                )
            )
        }

        // The server-supplied error text, when present, becomes both the tracked reason and the
        // exception message.
        if (content.error != null || !content.dataAvailable()) {
            techTrack?.setPaymentDurationEndType(
                PROVIDER_ERROR_END_TYPE,
                content.error ?: "WechatApp data not available"
            )
            val exception = PaymentException(
                ErrorCode.PAYMENT_FAILED,
                content.error ?: "WechatApp data not available"
            )
            return Result.failure(exception)
        }

        // Checked up front so a missing activity fails fast. The activity can still be collected
        // before the main-thread block runs, and then nothing starts while the await below keeps
        // waiting.
        if (context.get() == null) {
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, "WECHAT context is null")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "WECHAT context is null"
                )
            )
        }
        // startActivity runs on the main thread, and this block finishes before the wait begins.
        withContext(Dispatchers.Main) {
            context.get()?.let {
                val intent = Intent(it, WechatPayActivity::class.java)
                intent.putExtra(ARG_TRANSACTION_KEY, transaction.transactionId)
                intent.putExtra(ARG_METHOD_KEY, processPaymentParamsBean.paymentMethod)
                intent.putExtra(WECHAT_APP_ID, content.appId)
                intent.putExtra(WECHAT_PARTNER_ID, content.partnerId)
                intent.putExtra(WECHAT_PREPAY_ID, content.prepayId)
                intent.putExtra(WECHAT_NONCE_STR, content.nonceStr)
                intent.putExtra(WECHAT_TIMESTAMP, content.timestamp)
                intent.putExtra(WECHAT_PACKAGE, content.packageValue)
                intent.putExtra(WECHAT_SIGN, content.sign)
                it.startActivity(intent)
            }
        }

        // Suspends until the callback completes asyncResult or preparePayment cancels it. A null
        // result means success and returns the same transaction unchanged.
        return withContext(Dispatchers.IO) {
            try {
                val error = asyncResult.await()
                if (error != null) {
                    throw error
                }
                return@withContext Result.success(transaction)
            } catch (e: Throwable) {
                // A PaymentException passes through as is and cancellation becomes PAYMENT_CANCEL.
                // Any other throwable becomes PAYMENT_FAILED, with an empty message when it has
                // none.
                val exception = if (e is PaymentException) {
                    e
                } else if (e is CancellationException) {
                    PaymentException(ErrorCode.PAYMENT_CANCEL, "WechatPayment CancellationException")
                } else {
                    PaymentException(ErrorCode.PAYMENT_FAILED, e.message ?: "")
                }
                return@withContext Result.failure(exception)
            }
        }
    }

    /**
     * Follows the same steps as the app flow but has no dataAvailable check, and it passes only
     * the URL to the web activity.
     */
    private suspend fun processH5Payment(
        transaction: TapTapTransaction,
        processPaymentParamsBean: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        val content: ProviderParamsBean.WechatH5? =
            processPaymentParamsBean.providerParams?.let {
                try {
                    TapJson.json.decodeFromJsonElement<ProviderParamsBean.WechatH5>(it)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", null, e)
                    null
                }
            }

        if (content == null) {
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, "WECHAT CONTENT is null")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "WECHAT CONTENT is null"
                )
            )
        }

        // The tracker records the server error text, while the returned exception carries only the
        // message unknown.
        if (content.error != null) {
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, content.error ?: "")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "unknown"
                )
            )
        }

        if (context.get() == null) {
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, "WECHAT context is null")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "WECHAT context is null"
                )
            )
        }

        // Copied into a local so the null check smart-casts it for the intent extra.
        val normalUrl = content.normalUrl

        if (normalUrl == null) {
            techTrack?.setPaymentDurationEndType(
                PROVIDER_ERROR_END_TYPE,
                "WECHAT H5 url is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "WECHAT H5 url is null"
                )
            )
        }

        withContext(Dispatchers.Main) {
            context.get()?.let {
                val intent = Intent(it, WechatH5PayActivity::class.java)
                intent.putExtra(ARG_PAY_URL_KEY, normalUrl)
                it.startActivity(intent)
            }
        }
        // Waits for and maps the result exactly as the app flow does.
        return withContext(Dispatchers.IO) {
            try {
                val error = asyncResult.await()
                if (error != null) {
                    throw error
                }
                return@withContext Result.success(transaction)
            } catch (e: Throwable) {
                val exception = if (e is PaymentException) {
                    e
                } else if (e is CancellationException) {
                    PaymentException(ErrorCode.PAYMENT_CANCEL, "WechatPayment CancellationException")
                } else {
                    PaymentException(ErrorCode.PAYMENT_FAILED, e.message ?: "")
                }
                return@withContext Result.failure(exception)
            }
        }
    }

    /**
     * deviceData runs here, so the screen size is included only if the registered activity is
     * still reachable at trade creation.
     */
    override suspend fun getTradeCreationParams(): TradeCreationParams {
        return TradeCreationParams(deviceData(), createResultUrl())
    }
}
