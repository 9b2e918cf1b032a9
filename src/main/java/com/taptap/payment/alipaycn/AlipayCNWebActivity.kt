/*
 * Shows the Alipay wap payment page in a transparent WebView and turns its outcome into one report
 * on alipayCNResultCallback, after which the activity finishes. The page URL comes from the
 * EXTRA_ALIPAY_PAY_URL extra. Every navigation is first offered to the Alipay PayTask interceptor,
 * whose result code paramsPayResult maps to null or a PaymentException. Navigations the
 * interceptor declines are opened in an external browsable app, and the next onResume then reports
 * no error. Page load errors report NETWORK_ERROR.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.app.PayTask
import com.alipay.sdk.util.H5PayResultModel
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.servicemanager.ServiceManager

class AlipayCNWebActivity : Activity() {
    private var webView: WebView? = null
    /**
     * Set only after an external app has been launched. This keeps the onResume that follows
     * onCreate from reporting a result before anything has happened.
     */
    private var isGotoWeb = false
    /**
     * Created on first use from the WebView client callbacks. No locking is used, since
     * WebViewClient callbacks run on the main thread.
     */
    private val payTask: PayTask by lazy(LazyThreadSafetyMode.NONE) {
        PayTask(this)
    }
    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }

    private fun getCanInterceptedPay(url: String): Boolean {
        // True when the Alipay SDK takes over the URL, with the outcome arriving in onPayResult.
        // No message is passed, so codes handled by the else branch report the payment-failed
        // text. A null result falls through to PAYMENT_FAILED.
        return payTask.payInterceptorWithUrl(url, true, object : H5PayCallback {
            override fun onPayResult(result: H5PayResultModel?) {
                paramsPayResult(
                    result?.resultCode,
                    null
                )
            }
        })
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for browsable links. It then marks
     * isGotoWeb so that returning to this activity ends the payment.
     */
    private fun loadUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        startActivity(intent)
        isGotoWeb = true
    }

    /**
     * Codes 9000, 8000 and 6004 all report null, which processPayment treats as success, and they
     * record nothing on techTrack. Code 6001 reports PAYMENT_CANCEL and 6002 reports
     * NETWORK_ERROR, each with a local string and an end type recorded.
     */
    private fun paramsPayResult(errorCode: String?, errorMessage: String?) {
        val result = when (errorCode) {
            "9000" -> {    //支付成功
                null
            }
            "8000" -> {    //订单支付中，支付结果未知
                null
            }
            "6001" -> {    //用户中途取消
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_cancel", errorMessage ?: "")
                PaymentException(
                    ErrorCode.PAYMENT_CANCEL,
                    getString(R.string.page_purchase_on_payment_canceled)
                )
            }
            "6002" -> {    //网络连接出错
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed", errorMessage ?: "")
                PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    getString(R.string.page_purchase_on_network_error)
                )
            }
            "6004" -> {    //支付结果未知
                null
            }
            else -> {    //其它支付错误
                techTrack?.setPaymentDurationEndType(
                    "alipay_cn_pay_failed",
                    errorMessage ?: ""
                )
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    errorMessage ?: getString(R.string.page_purchase_on_payment_failed)
                )
            }
        }
        returnResult(result)
    }

    /**
     * Every outcome path goes through here, so reporting and finishing happen together. If several
     * callbacks fire, only the first value reaches the awaiting payment, because later completions
     * of the same deferred are ignored.
     */
    private fun returnResult(exception: Throwable?) {
        alipayCNResultCallback?.onResult(exception)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window background is transparent, so only the page content covers the previous
        // screen.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.activity_alipay_web)
        val url = intent.getStringExtra(EXTRA_ALIPAY_PAY_URL)
        // A missing or empty URL ends the payment at once with PAYMENT_FAILED, before any WebView
        // is set up.
        if (url.isNullOrEmpty()) {
            val exception = PaymentException(
                ErrorCode.PAYMENT_FAILED,
                getString(R.string.page_purchase_on_payment_failed)
            )
            returnResult(exception)
            return
        }
        webView = findViewById<WebView?>(R.id.web_view)?.apply {
            this.setBackgroundColor(0)
            this.settings.useWideViewPort = true
            this.settings.loadWithOverviewMode = true
            this.settings.javaScriptEnabled = true
            this.loadUrl(url)
            this.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Every navigation is consumed by returning true, so the WebView never follows
                    // links itself. Both the interceptor check and the fallback use the requested
                    // url.
                    val requestUrl = request?.url?.toString() ?: ""
                    if (!getCanInterceptedPay(requestUrl)) {
                        this@AlipayCNWebActivity.loadUrl(requestUrl)
                    }
                    return true
                }

                // This variant can fire for sub-resources as well as the main page; only a main
                // page error ends the payment with NETWORK_ERROR. The base method is not called,
                // as it would hand the same error to the variant below, which reports it again.
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    if (request?.isForMainFrame == false) return
                    val exception = PaymentException(
                        ErrorCode.NETWORK_ERROR,
                        getString(R.string.page_purchase_on_network_error)
                    )
                    returnResult(exception)
                }

                // This is the older-API form of the request-based override. A null url is passed
                // on as an empty string to both the interceptor and the external launch.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
                ): Boolean {
                    if (!getCanInterceptedPay(url ?: "")) {
                        this@AlipayCNWebActivity.loadUrl(url ?: "")
                    }
                    return true
                }

                // This older-API error callback makes no main-frame check, unlike the
                // request-based variant. Any error it receives therefore ends the payment with
                // NETWORK_ERROR.
                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    val exception = PaymentException(
                        ErrorCode.NETWORK_ERROR,
                        getString(R.string.page_purchase_on_network_error)
                    )
                    returnResult(exception)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, when isGotoWeb is still false. Only a resume
        // after loadUrl has launched an external app reports null, which processPayment turns into
        // success.
        if (isGotoWeb) {
            returnResult(null)
        }
    }

    companion object {
        const val EXTRA_ALIPAY_PAY_URL = "alipayurl"
    }
}
