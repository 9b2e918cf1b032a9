package com.taptap.payment.wechat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager

class WechatH5PayActivity : Activity() {

    companion object {
        private val TAG: String = "WechatH5PayActivity111"

        const val NETWORK_ERROR = 1
        const val OTHER_ERROR = 2
    }

    /**
     * Resolved from ServiceManager on first use; every call goes through ?. so a missing service
     * only skips timing.
     */
    private val techTrack by lazy {
        ServiceManager.getService<ITapPayTechTrack>(ITapPayTechTrack::class.java)
    }

    private var payUrl: String? = null
    private var webView: WebView? = null
    private var isWxDeepLink = false
    private val wxDeepLinkPrefix = "weixin://"
    /**
     * Stays null until a load error, then holds a WebViewClient error code or OTHER_ERROR.
     */
    private var errorCode: Int? = null

    /**
     * The main-frame error handler keeps codes accepted here as errorCode and maps every other
     * code to OTHER_ERROR.
     */
    private fun isNetworkError(errorCode: Int): Boolean {
        return (errorCode == WebViewClient.ERROR_AUTHENTICATION || errorCode == WebViewClient.ERROR_CONNECT
                || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION)
    }

    // Hands weixin:// deep links over to the WeChat app
    private fun loadToWx(uri: Uri?): Boolean {
        if (uri?.toString()?.startsWith(wxDeepLinkPrefix) == true) {
            try {
                val intent =
                    Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
                isWxDeepLink = true
                return true
            } catch (e: Throwable) {
                // If no app can handle the intent, startActivity throws; the error is printed and
                // false lets the WebView try the URL itself.
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * A null throwable is what onResume passes after the WeChat hand-off; every path here ends by
     * finishing the activity.
     */
    private fun returnResult(throwable: Throwable?) {
        techTrack?.setPaymentDurationReturnUrlTime()
        wechatResultCallback?.onResult(throwable)
        finish()
    }

    public override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with TapLocalizeUtil so resources resolve with its localized
        // configuration.
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wechat_web)
        payUrl = intent.getStringExtra("url")
        webView = findViewById<WebView>(R.id.web_view)?.also {
            it.setBackgroundColor(0)
            it.settings.useWideViewPort = true
            it.settings.loadWithOverviewMode = true
            it.settings.javaScriptEnabled = true
            techTrack?.setPaymentDurationOpenUrlTime()
            // A null extra loads as an empty string, and the blank check at the end of onCreate
            // then reports the failure.
            it.loadUrl(payUrl.orEmpty(), mapOf("Referer" to "https://pay-gateway.example"))
            it.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    if (loadToWx(request?.url)) {
                        return true
                    }
                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    val uri = Uri.parse(url)
                    if (loadToWx(uri)) {
                        return true
                    }
                    return super.shouldOverrideUrlLoading(view, url)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // After an error has been reported, a result page that still finishes must not
                    // fire the callback a second time.
                    errorCode?.let { return }
                    // The result page carries the payment result after the result URL and one separator
                    if (url?.startsWith(WechatPayment.createResultUrl()) == true) {
                        // The text after the separator becomes the throwable's message; if
                        // createResultUrl() returned "R", the URL "R?abc" gives substring(2),
                        // which is "abc".
                        returnResult(Throwable(url.substring(WechatPayment.createResultUrl().length + 1)))
                    }
                }

                override fun onReceivedError(
                    view: WebView?,
                    errorType: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    super.onReceivedError(view, errorType, description, failingUrl)
                    // This legacy variant stores the raw error type, whether or not it is a
                    // network error.
                    errorCode = errorType
                    returnResult(Throwable("errorType: $errorType, description: $description"))
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // A sub-resource error leaves the page open. The base method is not called, as
                    // it would hand a main-frame error to the variant above, which reports it again.
                    if (request?.isForMainFrame == false) return
                    val throwable: Throwable
                    // Before API 23, the error code is not read, so every main-frame error is
                    // recorded as OTHER_ERROR.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (error != null && isNetworkError(error.errorCode)) {
                            errorCode = error.errorCode
                            throwable = Throwable("errorCode: ${error.errorCode}, description: ${error.description}")

                        } else {
                            errorCode = OTHER_ERROR
                            throwable = Throwable("errorCode: $errorCode, description: ${error?.description}")
                        }
                    } else {
                        errorCode = OTHER_ERROR
                        throwable = Throwable("errorCode: $errorCode, description: ${error?.description}")
                    }
                    returnResult(throwable)
                }
            }
        }
        // This check runs after the WebView setup; returnResult finishes the activity before the
        // user sees the page.
        if (payUrl.isNullOrBlank()) {
            returnResult(Throwable("payUrl is null or blank"))
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only replaces the intent that getIntent returns; payUrl keeps the value read in
        // onCreate.
        setIntent(intent)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Reads payUrl back from the "url" key; nothing here reloads the WebView.
        payUrl = savedInstanceState.getString("url")
    }

    override fun onResume() {
        super.onResume()
        // Returning to this activity after WeChat opened is treated as completion and reported
        // with a null throwable.
        if (isWxDeepLink) {
            returnResult(null)
        }
    }
}
