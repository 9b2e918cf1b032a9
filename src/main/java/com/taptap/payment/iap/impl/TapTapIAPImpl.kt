/*
 * Wires the in-app purchase API to the backend endpoints in IAPNet and to the checkout UI. Product
 * and unfinished-purchase queries and purchase finishing each validate their input, run the
 * network call on Dispatchers.IO and report to the listener from the main-thread scope. A purchase
 * goes launchBillingFlow, then login if no open id is stored, then processIAP, which creates an
 * order and opens the checkout. The checkout outcome comes back through handleResult, which
 * fetches the final order or closes a cancelled one.
 */
package com.taptap.payment.iap.impl

import android.app.Activity
import android.content.Context
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.FinishPurchaseResponseListener
import com.taptap.payment.iap.api.ITapIAP
import com.taptap.payment.iap.api.ProductDetailsResponseListener
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.iap.api.PurchasesResponseListener
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.entity.toApiBean
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.report
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

class TapTapIAPImpl : ITapIAP {

    /**
     * Passed to the image engine built for each checkout, and read when processIAP runs, so a
     * change affects only checkouts opened afterwards.
     */
    var allowHardware = true

    override fun queryProductDetailsAsync(
        params: QueryProductDetailsParams?,
        clientId: String?,
        listener: ProductDetailsResponseListener?
    ) {
        // Products without an id are dropped, so a list whose ids are all null ends up empty and
        // is rejected below, just like a null params or product list.
        val ids = params?.productList?.mapNotNull {
            it.productId
        }?.toTypedArray()
        if (ids.isNullOrEmpty()) {
            listener?.onProductDetailsResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.ERROR,
                    "ids is null or empty"
                ),
                null,
                null
            )
            return
        }
        // This runCatching only covers starting the coroutine; failures of the query itself come
        // back as the Result handled inside the launch.
        kotlin.runCatching {
            MainScope().launch {
                withContext(Dispatchers.IO) {
                    // Returns a Result, so network and parsing failures go to onFailure instead of
                    // being thrown.
                    IAPNet.Products.query(ids, clientId)
                }.onSuccess {
                    // A null response still counts as OK, with both lists empty. Each product is
                    // mapped with the app icon url from the same response.
                    listener?.onProductDetailsResponse(
                        TapPaymentResult(TapPaymentResponseCode.OK),
                        it?.list?.map { internal ->
                            internal.toApiBean(it.appInfo?.icon?.url)
                        } ?: emptyList(),
                        it?.unavailableProductIds ?: emptyList()
                    )
                }.onFailure {
                    report(it)
                    if (it is PaymentException) {
                        // A PaymentException converts itself into a result, keeping its own
                        // response code instead of the generic ERROR.
                        listener?.onProductDetailsResponse(it.to(), null, null)
                    } else {
                        listener?.onProductDetailsResponse(
                            TapPaymentResult(TapPaymentResponseCode.ERROR, it.message),
                            null,
                            null
                        )
                    }
                }
            }
        }.onFailure {
            report(it)
            listener?.onProductDetailsResponse(
                TapPaymentResult(TapPaymentResponseCode.ERROR, it.message),
                null,
                null
            )
        }
    }

    override fun launchBillingFlow(
        activity: Activity?,
        params: BillingFlowParams?,
        listener: PurchaseUpdatedListener?
    ): TapPaymentResult {
        // A fresh tracking session id is set on every call, before validation, so even rejected
        // calls start a new session.
        CheckOutBusinessTrack.sessionId = UUID.randomUUID().toString()
        if (activity == null) {
            return TapPaymentResult(TapPaymentResponseCode.DEVELOPER_ERROR, "activity is null")
        }
        // processIAP depends on this check when it force-unwraps productDetails.
        if (params?.productDetailsParams?.productDetails == null) {
            return TapPaymentResult(TapPaymentResponseCode.DEVELOPER_ERROR, "unknow error")
        }

        requestLogin(params, activity, listener)
        // OK only means the flow has started; login, order and checkout outcomes reach the
        // listener later through onPurchaseUpdated.
        return TapPaymentResult(TapPaymentResponseCode.OK)
    }

    override fun finishPurchaseAsync(
        params: FinishPurchaseParams?,
        listener: FinishPurchaseResponseListener?
    ) {
        val orderId = params?.id
        val purchaseToken = params?.purchaseToken
        // Both the order id and the purchase token are needed by the finish call; an empty string
        // is rejected the same way as null.
        if (orderId.isNullOrEmpty() || purchaseToken.isNullOrEmpty()) {
            listener?.onFinishPurchaseResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.ERROR,
                    "id orderToken purchaseToken, someone is null or empty"
                ),
                null
            )
            return
        }
        MainScope().launch {
            // Unlike the product query, this runCatching runs inside the coroutine, so an
            // exception thrown by the listener in the success branch also lands in the outer
            // onFailure, and the listener is then called again with ERROR.
            kotlin.runCatching {
                withContext(Dispatchers.IO) {
                    IAPNet.Orders.finish(orderId, purchaseToken)
                }.onSuccess {
                    listener?.onFinishPurchaseResponse(
                        TapPaymentResult(TapPaymentResponseCode.OK),
                        it.toApiBean()
                    )
                }.onFailure {
                    report(it)
                    if (it is PaymentException) {
                        listener?.onFinishPurchaseResponse(it.to(), null)
                    } else {
                        listener?.onFinishPurchaseResponse(
                            TapPaymentResult(TapPaymentResponseCode.ERROR, it.message),
                            null
                        )
                    }
                }
            }.onFailure {
                report(it)
                listener?.onFinishPurchaseResponse(
                    TapPaymentResult(TapPaymentResponseCode.ERROR, it.message),
                    null
                )
            }
        }
    }

    override fun queryUnfinishedPurchaseAsync(
        clientId: String?,
        listener: PurchasesResponseListener?
    ) {
        val openId = TapPaymentLoginUtils.getOpenId()
        // Without an open id or client id no request is made, and the listener gets OK with an
        // empty list and a message naming both values.
        if (openId.isNullOrEmpty() || clientId.isNullOrEmpty()) {
            listener?.onQueryPurchasesResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.OK,
                    "openId($openId) is null or empty, or clientId($clientId) is null or empty"
                ),
                arrayListOf()
            )
            return
        }
        MainScope().launch {
            kotlin.runCatching {
                withContext(Dispatchers.IO) {
                    IAPNet.Orders.queryUnfinished(clientId, openId)
                }.onSuccess {
                    listener?.onQueryPurchasesResponse(
                        TapPaymentResult(TapPaymentResponseCode.OK),
                        it?.unfinishedPurchaseList?.map { internal ->
                            internal.toApiBean()
                        } ?: arrayListOf()
                    )
                }.onFailure {
                    report(it)
                    if (it is PaymentException) {
                        listener?.onQueryPurchasesResponse(it.to(), null)
                    } else {
                        listener?.onQueryPurchasesResponse(
                            TapPaymentResult(TapPaymentResponseCode.ERROR, it.message),
                            null
                        )
                    }
                }
            }.onFailure {
                report(it)
                listener?.onQueryPurchasesResponse(
                    TapPaymentResult(TapPaymentResponseCode.ERROR, it.message),
                    null
                )
            }
        }
    }

    private fun requestLogin(
        params: BillingFlowParams,
        activity: Activity,
        listener: PurchaseUpdatedListener?
    ) {
        // A blank stored open id, for example before any login, sends the user through login
        // first; otherwise the purchase goes straight to order creation.
        if (TapPaymentLoginUtils.getOpenId().isBlank()) {
            TapPaymentLoginUtils.login(activity, object : TapTapCallback<String> {
                override fun onSuccess(result: String) {
                    // The login result is a JSON string; optString returns an empty string when
                    // "openid" is absent, so tracking still runs.
                    val openId = JSONObject(result).optString("openid")
                    CheckOutBusinessTrack.paymentLoginSucceedResult(openId)
                    // The purchase resumes only after login succeeds, with the same params,
                    // activity and listener captured by this callback.
                    processIAP(params, activity, listener)
                }

                override fun onCancel() {
                    super.onCancel()
                    CheckOutBusinessTrack.paymentLoginCancelResult()
                    listener?.onPurchaseUpdated(
                        TapPaymentResult(
                            TapPaymentResponseCode.LOGIN_CANCEL,
                            "User login cancel"
                        ),
                        null
                    )
                }

                override fun onFail(exception: TapTapException) {
                    exception.printStackTrace()
                    CheckOutBusinessTrack.paymentLoginFailedResult()
                    listener?.onPurchaseUpdated(
                        TapPaymentResult(
                            TapPaymentResponseCode.LOGIN_ERROR,
                            exception.message ?: "User login error"
                        ),
                        null
                    )
                }

            })
            // Recorded right after login is started, not when it finishes, with whether the client
            // package is installed.
            CheckOutBusinessTrack.paymentToLogin(isTapClientInstalled(activity))
        } else {
            processIAP(params, activity, listener)
        }
    }

    private fun isTapClientInstalled(context: Context?): Boolean {
        var hasInstalled = false
        // getPackageInfo throws when the package is absent; the catch turns that into false. A
        // null context also gives false, because null != null is false.
        try {
            hasInstalled = context?.packageManager?.getPackageInfo(
                "com.taptap.global", 0
            ) != null
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return hasInstalled
    }

    private fun processIAP(
        params: BillingFlowParams,
        activity: Activity,
        listener: PurchaseUpdatedListener?
    ) {
        // Safe to unwrap only because launchBillingFlow returned early when productDetails was
        // null.
        val productDetail = params.productDetailsParams!!.productDetails!!
        MainScope().launch {
            withContext(Dispatchers.IO) {
                IAPNet.Orders.create(
                    CreateOrderRequestBean(
                        productDetail.productId ?: "",
                        extra = params.obfuscatedAccountId
                    )
                )
            }.onSuccess {
                // The price shown in checkout comes from the created order, not from the product
                // details the caller passed in.
                val formattedPrice = it.price.formatPrice
                val currencyCode = it.price.currency
                val amount = it.price.amount
                // The same price bean serves as both the item price and the total price.
                val priceBean = TapTapPriceBean(
                    amount = amount,
                    currency = currencyCode,
                    formatPrice = formattedPrice
                )
                val goodsDetail = TapTapGoodsDetail(
                    name = productDetail.name,
                    description = productDetail.description,
                    price = priceBean,
                    iconUrl = productDetail.icon,
                )
                // The order id becomes the checkout reference id and the order's transactionId
                // becomes its order token; a missing account id or description becomes an empty
                // string.
                val checkoutParams = TapTapCheckOutParams(
                    referenceOrderId = it.id,
                    businessType = PaymentBusinessType.IAP,
                    currencyType = "",
                    goodsDetail = goodsDetail,
                    extra = params.obfuscatedAccountId ?: "",
                    description = productDetail.description ?: "",
                    totalPrice = priceBean,
                    orderToken = it.transactionId
                )
                val checkOut = TapTapCheckOut.Builder()
                    .params(checkoutParams)
                    .imageEngine(CoilImageEngine(allowHardware))
                    .build()
                // The builder may return null, and then the user sees nothing and the listener
                // gets ERROR.
                if (checkOut == null) {
                    listener?.onPurchaseUpdated(
                        TapPaymentResult(
                            TapPaymentResponseCode.ERROR,
                            "TapTapCheckOut is null"
                        ),
                        null
                    )
                    return@launch
                }
                // The callback receives this instance, the created order and the listener, so the
                // checkout outcome can be related back to the order.
                checkOut.open(activity, CheckOutCallback(this@TapTapIAPImpl, it, listener))
            }.onFailure {
                listener?.onPurchaseUpdated(
                    TapPaymentResult(TapPaymentResponseCode.ERROR, it.message),
                    null
                )
            }
        }
    }

    /**
     * Turns a checkout result into the final purchase update. Only OK triggers a second request,
     * which re-reads the order so the listener gets its server state.
     */
    internal fun handleResult(
        result: TapPaymentResult,
        orderId: String?,
        listener: PurchaseUpdatedListener?
    ) {
        if (result.responseCode == TapPaymentResponseCode.OK) {
            MainScope().launch {
                withContext(Dispatchers.IO) {
                    // A null order id is sent as an empty string.
                    IAPNet.Orders.get(orderId ?: "")
                }.onSuccess {
                    listener?.onPurchaseUpdated(
                        TapPaymentResult(TapPaymentResponseCode.OK),
                        it.toApiBean()
                    )
                }.onFailure {
                    listener?.onPurchaseUpdated(
                        TapPaymentResult(TapPaymentResponseCode.ERROR, it.message),
                        null
                    )
                }
            }
        } else {
            // A cancelled checkout closes the order in a separate IO scope whose result is
            // ignored. The listener is told at once, without waiting for the close. Other failure
            // codes leave the order open.
            if (result.responseCode == TapPaymentResponseCode.USER_CANCELED) {
                val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                coroutineScope.launch {
                    IAPNet.Orders.close(orderId ?: "")
                }
            }
            // The checkout result, including USER_CANCELED, is passed on unchanged with no
            // purchase attached.
            listener?.onPurchaseUpdated(result, null)
        }
    }

}
