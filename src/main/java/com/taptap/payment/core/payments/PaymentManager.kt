/*
 * Routes payments by method name to registered IPayment providers and drives each trade through
 * three stages: getting a transaction, provider processing and server confirmation. The
 * method-to-provider map starts from a built-in table. init replaces it with a copy cached in
 * shared preferences, and a background config fetch replaces it again and writes it back to that
 * cache. Both public pay overloads first obtain a transaction, either by creating a trade or by
 * querying one, and then hand it to the private pay, which processes and confirms it. Every
 * failure is reported through transactionFailed, and all listener callbacks are posted on a
 * main-thread scope.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Context
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.PaymentConfigBean.ProviderInfo
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.utils.SharedPreferencesHelper
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement

object PaymentManager {
    const val TAG = "PaymentManager"
    const val METHOD_TO_PROVIDER_KEY = "methodToProviderKey"
    /**
     * Keyed by provider name, so registering a second provider with the same name replaces the
     * first; insertion order decides the order in which registerActivity visits providers.
     */
    private val paymentProviders: LinkedHashMap<String, IPayment> = linkedMapOf()
    /**
     * Receives each registered provider name in order, and again on every re-registration, so
     * names can repeat.
     */
    private val providerNameList: MutableList<String> = mutableListOf()
    /**
     * Keys are lowercase method names; lookups lowercase the incoming method before reading it.
     */
    private var methodToProviderMap: Map<String, ProviderInfo>? = getDefaultMethodMap()

    /**
     * Stays empty until init, so a config fetched before then updates the map but is not cached.
     */
    private var context: WeakReference<Context?> = WeakReference(null)

    /**
     * Runs on first access to the object, so GenericPayment is registered before the
     * service-loaded providers that init adds.
     */
    init {
        registerPayment(GenericPayment())
    }

    /**
     * Used by all three pay paths; on failure it already calls onFailure, so callers only build a
     * Result and do not notify the listener again.
     */
    private fun findProvider(method: String, listener: TapTapPaymentListener): IPayment? {
        val methodToProvider = methodToProviderMap?.get(method.lowercase())
        // A missing entry or an entry with isGeneric true routes to "generic"; for example
        // "PayPal" maps to "braintree", while "UPI" and any unknown method go to "generic".
        val provider = if (methodToProvider?.isGeneric == false) methodToProvider.provider else "generic"
        paymentProviders[provider]
            ?: run {
                transactionFailed(
                    listener, null, "Unsupported method: $method",
                    PaymentException(
                        ErrorCode.NOT_SUPPORT_PAYMENT,
                        "Unsupported method: $method"
                    )
                )
                return null
            }
        return paymentProviders[provider]
    }

    /**
     * Fallback when no cached or fetched config exists; the upi and netbanking entries carry
     * isGeneric true, so findProvider sends them to "generic" despite their provider name.
     */
    private fun getDefaultMethodMap(): Map<String, ProviderInfo> {
        return mapOf(
            Pair("alipay_cn", ProviderInfo("alipay_plus", false)),
            Pair("boost", ProviderInfo("alipay_plus", false)),
            Pair("dana", ProviderInfo("alipay_plus", false)),
            Pair("gcash", ProviderInfo("alipay_plus", false)),
            Pair("grabpay_my", ProviderInfo("alipay_plus", false)),
            Pair("grabpay_ph", ProviderInfo("alipay_plus", false)),
            Pair("grabpay_sg", ProviderInfo("alipay_plus", false)),
            Pair("maya", ProviderInfo("alipay_plus", false)),
            Pair("ovo", ProviderInfo("alipay_plus", false)),
            Pair("paynow", ProviderInfo("alipay_plus", false)),
            Pair("qris", ProviderInfo("alipay_plus", false)),
            Pair("tng", ProviderInfo("alipay_plus", false)),

            Pair("rabbit_line_pay", ProviderInfo("alipay_plus", false)),
            Pair("truemoney", ProviderInfo("alipay_plus", false)),
            Pair("stripe", ProviderInfo("stripe", false)),
            Pair("stripe_card", ProviderInfo("stripe", false)),
            Pair("paypal", ProviderInfo("braintree", false)),
            Pair("wechat_pay_app", ProviderInfo("wechat_pay", false)),
            Pair("wechat_pay_h5", ProviderInfo("wechat_pay", false)),
            Pair("alipay_cn_app", ProviderInfo("alipay_cn", false)),
            Pair("alipay_cn_wap", ProviderInfo("alipay_cn", false)),
            Pair("upi", ProviderInfo("razer_gold", true)),
            Pair("netbanking", ProviderInfo("razer_gold", true))
        )
    }

    /**
     * Fire-and-forget on IO; on failure the current map is left unchanged.
     */
    private fun getPaymentConfig() {
        paymentScope.launch(Dispatchers.IO) {
            PaymentNetProxy.getPaymentConfig().onSuccess {
                // The new map takes effect before it is cached, so lookups use it even if writing
                // the cache fails.
                methodToProviderMap = it.methods
                context.get()?.let { c ->
                    val methodsJson = try {
                        TapJson.json.encodeToString(it.methods)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        // On an encoding error the cache write still happens, with null as the
                        // value.
                        null
                    }
                    SharedPreferencesHelper.putStringWithApplying(c, METHOD_TO_PROVIDER_KEY, methodsJson)
                }
            }
        }
    }

    /**
     * Passes the server's params to each provider whose name is registered; names in the response
     * without a registered provider are skipped.
     */
    private fun getProviderParams() {
        paymentScope.launch(Dispatchers.IO) {
            PaymentNetProxy.getProviderParams().onSuccess {
                it?.list?.forEach { provider ->
                    paymentProviders[provider.provider]?.setParams(provider.params)
                }
            }
        }
    }

    /**
     * Shared tail of both public pay overloads; returns success only when the server confirms
     * SUCCESS, and every other outcome also triggers onFailure.
     */
    private suspend fun pay(
        transaction: TapTapTransaction, providerParams: JsonElement?,
        bean: TapTapPayInfoBean, listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        // Without core init nothing is processed and the listener is not called; the error is only
        // reported and logged.
        if (!TapPaymentCoreStarter.hasInit()) {
            TapSdkNotInitializedException("TapPaymentCoreStarter not init").let {
                report(it)
                TapLogger.loge(TAG, "TapPaymentCoreStarter not init", it)
            }
            val exception =
                PaymentException(ErrorCode.PAYMENT_FAILED, "TapPaymentCoreStarter not init")
            return Result.failure(exception)
        }
        // Every registered provider receives the activity, not only the one chosen for this
        // method.
        registerActivity(bean.activity)
        val payment = findProvider(bean.method, listener)
        if (payment == null) {
            val exception = PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${bean.method}"
            )
            return Result.failure(exception)
        }
        payment.preparePayment()
        return try {
            // An already successful transaction skips provider processing and goes straight to
            // confirmation.
            if (transaction.status != TapTapTransaction.TransactionState.SUCCESS) {
                // A new main scope per callback keeps listener calls on the main thread without
                // tying them to this coroutine.
                MainScope().launch {
                    listener.onProcess(transaction)
                }
                val processPayParams = ProcessPaymentParamsBean(
                    bean.method,
                    bean.methodType,
                    bean.methodParams,
                    providerParams
                )
                payment.processPayment(transaction, processPayParams)
                    .onFailure {
                        // The listener always receives a PaymentException, while the returned
                        // Result keeps the provider's original throwable.
                        val exception = if (it is PaymentException) it
                        else PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Process Payment Failed $it"
                        )
                        transactionFailed(
                            listener, transaction, "Process Payment Failed", exception
                        )
                        return Result.failure(it)
                    }
            }
            //confirm transaction to server
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            // Reached after successful processing or when processing was skipped; the server's
            // status, not the provider's, decides the outcome.
            PaymentNetProxy.confirmPaid(
                transactionId = transaction.transactionId,
                referenceOrderId = bean.referenceOrderId
            ).fold(
                onSuccess = {
                    when (it.status ?: TapTapTransaction.TransactionState.UNKNOWN) {
                        // A null status becomes UNKNOWN and falls into the else branch below.
                        TapTapTransaction.TransactionState.SUCCESS -> {
                            TapPaymentTechnologyTrack.PaymentDuration.succeed()
                            MainScope().launch {
                                listener.onSuccess(it)
                            }
                            return Result.success(it)
                        }

                        // A still-processing trade counts as failed here; the failure carries the
                        // server's transaction rather than the local one.
                        TapTapTransaction.TransactionState.PROCESSING -> {
                            val error = "Trade is not paid"
                            transactionFailed(listener, it, error, PaymentException(ErrorCode.PAYMENT_FAILED, error))
                            return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, error))
                        }

                        else -> {
                            val error = "Confirm Transaction status error, status:${it.status?.code}"
                            transactionFailed(
                                listener,
                                it,
                                "Confirm Transaction status error",
                                PaymentException(ErrorCode.PAYMENT_FAILED, error)
                            )
                            return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, error))
                        }
                    }
                },
                onFailure = {
                    transactionFailed(
                        listener, transaction, "Confirm Transaction Failed",
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Confirm Transaction Failed $it"
                        )
                    )
                    return Result.failure(it)
                }
            )
        } catch (throwable: Throwable) {
            // Catches anything thrown during processing or confirmation; the listener receives
            // null as the transaction here.
            transactionFailed(
                listener, null, "Payment Failed",
                PaymentException(ErrorCode.PAYMENT_FAILED, "Payment Failed $throwable")
            )
            return Result.failure(throwable)
        }
    }

    private fun registerActivity(activity: Activity) {
        paymentProviders.values.forEach {
            it.register(activity)
        }
    }

    /**
     * Single failure sink: logs the error, records it in duration tracking and posts onFailure on
     * the main thread.
     */
    private fun transactionFailed(
        listener: TapTapPaymentListener, transaction: TapTapTransaction?,
        eventName: String, exception: PaymentException
    ) {
        TapLogger.loge(TAG, "${eventName}transaction = ${transaction?.transactionId}", exception)
        TapPaymentTechnologyTrack.PaymentDuration.error(
            "$eventName transactionId ${transaction?.transactionId}",
            exception
        )
        MainScope().launch { listener.onFailure(transaction, exception) }
    }

    /**
     * Adds service-loaded providers, remembers the context for caching, restores the cached map
     * and starts a background config fetch.
     */
    fun init(context: Context) {
        ServiceManager.getServices(IPayment::class.java).forEach { payment ->
            registerPayment(payment)
        }
        this.context = WeakReference(context)
        val providerMapStr = SharedPreferencesHelper.getString(context, METHOD_TO_PROVIDER_KEY, null)
        // no old data will get from preferences
        val providerMap: Map<String, ProviderInfo>? = if (providerMapStr.isNullOrEmpty()) {
            null
        } else {
            var map: Map<String, ProviderInfo>? = null
            try {
                // A malformed cache is logged and treated like an empty one, so the built-in table
                // is used.
                map = TapJson.json.decodeFromString<Map<String, ProviderInfo>>(providerMapStr)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
            }
            map
        }
        methodToProviderMap = providerMap ?: getDefaultMethodMap()
        // Fetched after the cached map is in place, so a fresh config is not overwritten by it.
        getPaymentConfig()
    }

    /**
     * Unlike findProvider this has no generic fallback: "upi" is supported only if a provider
     * literally named "razer_gold" is registered, although pay would route it to "generic".
     */
    fun isPaymentMethodSupported(method: String): Boolean {
        val methodToProvider = methodToProviderMap?.get(method.lowercase())
        return methodToProvider != null && paymentProviders.containsKey(methodToProvider.provider)
    }

    /**
     * Pays for a transaction that already exists on the server: it queries that transaction,
     * rebuilds a pay info bean from it and continues in the private pay.
     */
    suspend fun pay(
        activity: Activity,
        queryInfoRequestBean: TapTapQueryInfoRequestBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        // A null method becomes an empty string, which has no map entry and so resolves to
        // "generic".
        val payment = findProvider(queryInfoRequestBean.method ?: "", listener)
        if (payment == null) {
            val exception = PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${queryInfoRequestBean.method}"
            )
            return Result.failure(exception)
        }
        // The provider's trade-creation params are sent with the query, so the server can return
        // matching provider params.
        queryInfoRequestBean.tradePaymentParams = payment.getTradeCreationParams()
        val queryResult = PaymentNetProxy.queryPayInfo(queryInfoRequestBean)
        val transaction = queryResult.getOrNull()?.transaction
        if (transaction == null) {
            val exception =
                PaymentException(ErrorCode.PAYMENT_FAILED, "Query Transaction Failed ${queryResult.exceptionOrNull()}")
            transactionFailed(listener, null, "Query Transaction Failed", exception)
            return Result.failure(exception)
        }
        val method = transaction.method
        val price = transaction.price
        // Both are needed to build the bean below; the method type defaults to CHECKOUT_PAYMENT
        // and the business type to DEFAULT.
        if (method == null || price == null) {
            val exception = PaymentException(ErrorCode.PAYMENT_FAILED, "Transaction method or price is null")
            transactionFailed(listener, null, "Transaction method or price is null", exception)
            return Result.failure(exception)
        }

        val providerParams = queryResult.getOrNull()?.providerParams
        val bean = TapTapPayInfoBean(
            activity,
            null,
            transaction.referenceOrderId,
            transaction.businessType ?: PaymentBusinessType.DEFAULT,
            method.method,
            method.type ?: PaymentMethodBean.Type.CHECKOUT_PAYMENT,
            null,
            queryInfoRequestBean.methodParams,
            price,
            transaction.description,
            transaction.extra
        )
        return pay(transaction, providerParams, bean, listener)
    }

    /**
     * Creates a new trade on the server from the caller's bean, reports it through onCreated and
     * then processes and confirms it.
     */
    suspend fun pay(
        bean: TapTapPayInfoBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        val payment = findProvider(bean.method, listener)
        if (payment == null) {
            val exception = PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${bean.method}"
            )
            return Result.failure(exception)
        }
        // Starts duration tracking with the lowercase method, the chosen provider and the
        // reference order ID; the steps that follow record their timings against it.
        TapPaymentTechnologyTrack.PaymentDuration.startWithPaymentMethod(
            bean.method.lowercase(),
            payment.provider,
            bean.referenceOrderId
        )

        try {
            TapPaymentTechnologyTrack.PaymentDuration.createOrderStartTime()
            val params = payment.getTradeCreationParams()
            val request = CreateTradeRequestBean(bean, params)
            val createTradeResult = PaymentNetProxy.createTrade(request)
            val transactionCreateResponse = createTradeResult.getOrNull()
            // A failed request and a response without a transaction are both handled here, and the
            // failure message includes the request's exception, if there was one.
            val transaction = transactionCreateResponse?.transaction ?: run {
                val exception = PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Create Transaction Failed ${createTradeResult.exceptionOrNull()}"
                )
                transactionFailed(listener, null, "Create Transaction Failed", exception)
                return Result.failure(exception)
            }
            MainScope().launch {
                listener.onCreated(transaction)
            }
            // Later tracking events are tagged with the server-assigned transaction ID.
            TapPaymentTechnologyTrack.PaymentDuration.transactionId = transaction.transactionId
            val providerParams = transactionCreateResponse.providerParams
            return pay(transaction, providerParams, bean, listener)
        } catch (throwable: Throwable) {
            transactionFailed(
                listener, null, "Payment Failed",
                PaymentException(ErrorCode.PAYMENT_FAILED, "Payment Failed $throwable")
            )
            return Result.failure(throwable)
        }
    }

    /**
     * Starts both fetches at once on IO, so their order of completion is not fixed.
     */
    fun refreshConfig() {
        getPaymentConfig()
        getProviderParams()
    }

    /**
     * Also called from init and the object initializer; a provider registered later still receives
     * params only from the next getProviderParams.
     */
    fun registerPayment(payment: IPayment) {
        paymentProviders[payment.provider] = payment
        providerNameList.add(payment.provider)
    }
}
