/*
 * Shows a title bar with a close button above a WebView that loads the URL passed in the launching
 * intent. The title and URL are read lazily from intent extras keyed by the companion constants,
 * so a caller must put them there before starting the activity. Back presses walk the WebView's
 * history first and leave the activity only when there is no earlier page.
 */
package com.taptap.payment.checkout.page.checkout

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Window
import android.widget.ImageView
import android.webkit.WebView
import android.widget.TextView
import com.taptap.payment.checkout.R

internal class PaymentWebViewActivity : Activity() {

    private val closeView by lazy { findViewById<ImageView>(R.id.close) }
    private val titleView: TextView by lazy { findViewById(R.id.title) }
    private val webView: WebView by lazy { findViewById(R.id.web_view) }

    private val titleText: String? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(INTENT_PARAMS_TITLE)
    }
    private val url: String? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(INTENT_PARAMS_URL)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        val view = LayoutInflater.from(this).inflate(R.layout.tc_activity_payment_webview, null)
        setContentView(view)

        closeView.setOnClickListener { this.finish() }
        titleView.text = titleText

        // A missing or empty URL extra leaves the WebView blank instead of loading anything.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url ?: "")
        }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        webView.setBackgroundColor(0x00000000)
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.javaScriptEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed once the activity is finished so its resources are released.
        webView.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack() //goBack()表示返回WebView的上一页面
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {

        const val INTENT_PARAMS_TITLE = "intent_params_title"
        const val INTENT_PARAMS_URL = "intent_params_url"
    }
}
