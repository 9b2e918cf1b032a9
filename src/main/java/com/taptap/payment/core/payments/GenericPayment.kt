/*
 * Runs a payment by opening GenericActivity on a server-supplied URL, then suspending until a
 * result arrives through a shared callback. register stores the activity weakly, and
 * getTradeCreationParams supplies device data as JSON plus the result URL. processPayment
 * validates the provider parameters, starts the activity on the main thread, and awaits
 * asyncResult on IO. It then maps the outcome to a Result carrying the transaction or a
 * PaymentException. preparePayment must run before each payment so the awaited deferred is fresh
 * rather than one an earlier payment already completed.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Intent
import com.taptap.payment.core.exception.GenericErrorConvert
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.servicemanager.annotation.Service
import java.lang.ref.WeakReference
import java.util.TimeZone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import java.util.concurrent.CancellationException

@Service
class GenericPayment : IPayment {

    /**
     * Held weakly so the activity can be collected; every use calls get() and must handle null.
     */
    private var context: WeakReference<Activity> = WeakReference(null)

    // Completed through the generic result callback; a null value means the payment succeeded.
    internal var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()

    /**
     * The callback is installed once per instance and completes whichever deferred the field holds
     * when the result arrives, so replacing asyncResult in preparePayment redirects later results
     * to the new deferred. Completing an already completed deferred returns false, so only the
     * first result per deferred counts.
     */
    init {
        setGenericResultCallback(object : GenericResultInternalCallback() {
            override fun onResult(throwable: Throwable?) {
                asyncResult.complete(throwable)
            }
        })
    }

    override val provider: String get() {
        return PROVIDER
    }

    /**
     * Checks run in a fixed order: decodable content, no server error, URL present, activity still
     * alive. The first failure ends duration tracking with "provider_error" and returns a failure;
     * content is returned only if all four pass.
     */
    private fun checkParams(providerParams: ProcessPaymentParamsBean): Result<ProviderParamsBean.Generic> {
        val paramsElement = providerParams.providerParams
        var content: ProviderParamsBean.Generic? = null
        if (paramsElement != null) {
            // A decode exception is logged and leaves content null, so it is reported as missing
            // content rather than thrown.
            try {
                content = TapJson.json.decodeFromJsonElement<ProviderParamsBean.Generic>(paramsElement)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
            }
        }
        if (content == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "provider_error",
                "ALIPAY CONTENT is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "Generic CONTENT is null, method: ${providerParams.paymentMethod}"
                )
            )
        }

        if (content.error != null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "provider_error",
                (content.error ?: "")
            )
            return Result.failure(
                PaymentException(
                    code = ErrorCode.PAYMENT_FAILED,
                    message = GenericErrorConvert.explain(context.get(), content.error ?: "unknown error"),
                )
            )
        }

        if (content.url == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "provider_error",
                "Generic open_url is null"
            )
            return Result.failure(
                PaymentException(ErrorCode.PAYMENT_FAILED, "Generic open_url is null")
            )
        }

        if (context.get() == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "provider_error",
                "Generic context is null"
            )
            return Result.failure(
                PaymentException(ErrorCode.PAYMENT_FAILED, "Generic context is null")
            )
        }

        return Result.success(content)
    }

    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        return TradeCreationParams(deviceData(), RESULT_URL)
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        providerParams: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // A failed check returns before any activity starts or the deferred is awaited.
        val checkResult = checkParams(providerParams)
        if (checkResult.isFailure) {
            return Result.failure(checkResult.exceptionOrNull()
                ?: PaymentException(ErrorCode.UNKNOWN, "Generic checkResult failed"))
        }
        val resultData = checkResult.getOrThrow()
        // If the activity was collected between the check and this point, nothing is started, yet
        // the await below still waits for a callback.
        withContext(Dispatchers.Main) {
            val currentContext = context.get()
            currentContext?.let {
                val intent = Intent(it, GenericActivity::class.java)
                intent.putExtra(ARG_URL_KEY, resultData.url)
                intent.putExtra(ARG_TRANSACTION_KEY, transaction.transactionId)
                intent.putExtra(ARG_METHOD_KEY, providerParams.paymentMethod)
                // The auth-code flag is true only for the AUTO_DEBIT_ADD method type, and the
                // field name falls back to "authCode" when the server sends none.
                intent.putExtra(ARG_NEED_AUTH_CODE_KEY, providerParams.paymentMethodType == PaymentMethodBean.Type.AUTO_DEBIT_ADD)
                intent.putExtra(ARG_GENERIC_AUTH_KEY_STRING, resultData.authCodeField ?: "authCode")

                it.startActivity(intent)
            }
        }

        return withContext(Dispatchers.IO) {
            return@withContext try {
                // Suspends until the callback completes the deferred. Null means success and
                // returns the same transaction unchanged; a non-null throwable is rethrown into
                // the catch below for mapping.
                val callbackError = asyncResult.await()
                if (callbackError == null) {
                    Result.success(transaction)
                } else {
                    throw callbackError
                }
            } catch (e: Throwable) {
                // A PaymentException passes through as is. A CancellationException, such as one
                // raised when preparePayment cancels a deferred still being awaited, becomes
                // PAYMENT_CANCEL. Anything else becomes PAYMENT_FAILED with its message, or an
                // empty string if it has none.
                Result.failure(
                    when (e) {
                        is PaymentException -> e
                        is CancellationException -> PaymentException(
                            code = ErrorCode.PAYMENT_CANCEL,
                            message = "GenericPayment CancellationException"
                        )
                        else -> PaymentException(ErrorCode.PAYMENT_FAILED, e.message ?: "")
                    }
                )
            }
        }
    }

    override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params?) {
        super.setParams(params)
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling wakes any pending await with a CancellationException, and the fresh deferred
        // keeps a late result from an earlier payment from satisfying the next one.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    /**
     * Serialized as a flat JSON object of strings, for example
     * {"osType":"ANDROID","timeZone":"Europe/Berlin",...}, with key order following the HashMap.
     * Screen fields are added only while the activity is alive, taking index 0 of getDeviceSize as
     * height and index 1 as width.
     */
    private fun deviceData(): String {
        val deviceDataMap = HashMap<String, String>()
        deviceDataMap["osType"] = "ANDROID"
        deviceDataMap["deviceTokenId"] = TapPaymentCoreStarter.getDeviceID()
        deviceDataMap["timeZone"] = TimeZone.getDefault().id
        deviceDataMap["deviceBrand"] = DeviceUtils.getDeviceBrand()
        deviceDataMap["deviceModel"] = DeviceUtils.getDeviceModel()
        if (context.get() != null) {
            deviceDataMap["screenHeight"] =
                DeviceUtils.getDeviceSize(context.get())[0].toString()
            deviceDataMap["screenWidth"] =
                DeviceUtils.getDeviceSize(context.get())[1].toString()
        }
        return Json.encodeToString<HashMap<String, String>>(deviceDataMap)
    }

    companion object {
        const val TAG: String = "GenericPayment"
        const val PROVIDER = "generic"

        val RESULT_URL = "com.taptap.payment://${TapPaymentCoreStarter.getPackageName()}/$PROVIDER/result"

        /**
         * Extra keys for the intent built in processPayment.
         */
        const val ARG_URL_KEY: String = "url"
        const val ARG_TRANSACTION_KEY: String = "order"
        const val ARG_METHOD_KEY: String = "method"
        const val ARG_NEED_AUTH_CODE_KEY: String = "needAuthCode"

        const val ARG_ERROR_KEY: String = "error"
        const val ARG_GENERIC_AUTH_KEY_STRING: String = "genericAuthKey"
    }
}
