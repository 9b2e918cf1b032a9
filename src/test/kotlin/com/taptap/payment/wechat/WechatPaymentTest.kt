/*
 * Robolectric tests drive WechatPayment's app and H5 paths against StoreServer's in-memory
 * transactions. pay() creates an unpaid transaction, hands it to TapTapPayment.pay with a
 * PaymentRecorder and returns the intent WechatPayment asked the host to start. Robolectric only
 * records that intent, so each test builds the activity from it itself. h5Page gives back
 * WechatH5PayActivity's WebView, and the tests call its WebViewClient directly to play page loads,
 * deep links and load errors. Results are read from the recorder through waitFor, and the last
 * test swaps the shared wechatResultCallback and restores it in finally.
 */
package com.taptap.payment.wechat

import com.taptap.payment.core.PaymentHostTest
import com.taptap.payment.core.PaymentRecorder
import com.taptap.payment.checkout.PageDriver.waitFor
import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cocos.host.StoreServer
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WechatPaymentTest : PaymentHostTest() {
    /** Starts a payment of a new transaction and gives the activity WechatPayment started for it. */
    private fun pay(method: String, recorder: PaymentRecorder = PaymentRecorder()): Triple<StoreServer.Transaction, PaymentRecorder, Intent> {
        // The reference order id carries nanoTime so each call is distinct; StoreServer looks
        // transactions up by reference id and takes the first match, so a reused id could resolve
        // to an older transaction.
        val tx = StoreServer.createTransaction("order-${System.nanoTime()}", "6.00", "CNY", "100 gems")
        TapTapPayment.pay(host.get(), TapTapQueryInfoRequestBean(tx.id, method), recorder)
        return Triple(tx, recorder, waitFor { shadowOf(host.get()).nextStartedActivity })
    }

    private fun h5Page(started: Intent): Pair<ActivityController<WechatH5PayActivity>, WebView> {
        val page = Robolectric.buildActivity(WechatH5PayActivity::class.java, started).setup()
        return page to page.get().findViewById(R.id.web_view)
    }

    @Test
    fun appPaymentWithoutWechatInstalledEndsNotInstalled() {
        val (tx, recorder, started) = pay("wechat_pay_app")
        assertEquals(WechatPayActivity::class.java.name, started.component?.className)
        // StoreServer's wechat_pay provider params give "prepay-" plus the transaction id, so this
        // checks the value reached the intent extra unchanged.
        assertEquals("prepay-${tx.id}", started.getStringExtra(WechatPayment.WECHAT_PREPAY_ID))
        val activity = Robolectric.buildActivity(WechatPayActivity::class.java, started).setup()
        // Robolectric's package manager has no WeChat app, so the activity is expected to finish
        // during setup and report PAYMENT_WECHAT_NOT_INSTALLED rather than succeed.
        assertTrue(activity.get().isFinishing)
        assertEquals(ErrorCode.PAYMENT_WECHAT_NOT_INSTALLED, waitFor { recorder.failure }.code)
        assertNull(recorder.success)
    }

    @Test
    fun h5PaymentThroughTheWechatDeepLinkEndsInTheServersConfirmation() {
        val (tx, recorder, started) = pay("wechat_pay_h5")
        val (page, webView) = h5Page(started)
        assertEquals(started.getStringExtra(WechatPayment.ARG_PAY_URL_KEY), shadowOf(webView).lastLoadedUrl)
        // Marked paid before the deep link; otherwise the transaction stays PROCESSING and the
        // confirmation after resume could not report SUCCESS.
        StoreServer.markPaid(tx.id)
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"))
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(page.get()).nextStartedActivity.dataString)
        // Pausing and resuming plays the return from WeChat, which is expected to trigger the
        // server confirmation.
        page.pause().resume()
        assertEquals(TapTapTransaction.TransactionState.SUCCESS, waitFor { recorder.success }.status)
    }

    @Test
    fun h5ResultUrlAndPageErrorsEndInFailure() {
        val (_, recorder, started) = pay("wechat_pay_h5")
        val (_, webView) = h5Page(started)
        val client = shadowOf(webView).webViewClient
        // A finished page whose URL lacks the result-URL prefix is expected to be ignored; only
        // the second call ends the payment.
        client.onPageFinished(webView, "https://pay-gateway.example/other")
        client.onPageFinished(webView, WechatPayment.createResultUrl() + "/order closed")
        val failure = waitFor { recorder.failure }
        assertEquals(ErrorCode.PAYMENT_FAILED, failure.code)
        // The text after the result URL, here "order closed", is carried into the failure message.
        assertTrue(failure.message!!.contains("order closed"))

        val (_, second, secondStarted) = pay("wechat_pay_h5")
        val (secondPage, secondView) = h5Page(secondStarted)
        // The old four-argument overload with code -2 (WebViewClient.ERROR_HOST_LOOKUP) is
        // reported as "errorType: -2", unlike the request-based overload used in the last test.
        shadowOf(secondView).webViewClient.onReceivedError(secondView, -2, "host lookup", "https://x")
        assertTrue(secondPage.get().isFinishing)
        assertTrue(waitFor { second.failure }.message!!.contains("errorType: -2"))
    }

    @Test
    fun secondPaymentCancelsAPendingFirst() {
        val (_, first, _) = pay("wechat_pay_h5")
        // Starting a second payment while the first is pending fails the first with PAYMENT_CANCEL
        // before the second page is even built.
        val (_, second, started) = pay("wechat_pay_h5")
        assertEquals(ErrorCode.PAYMENT_CANCEL, waitFor { first.failure }.code)
        val (page, webView) = h5Page(started)
        shadowOf(webView).webViewClient.onPageFinished(webView, WechatPayment.createResultUrl() + "/failed")
        assertTrue(page.get().isFinishing)
        assertEquals(ErrorCode.PAYMENT_FAILED, waitFor { second.failure }.code)
    }

    @Test
    fun h5PageEndsOnceOnAMainPageErrorAndNotOnASubResourceError() {
        val results = mutableListOf<Throwable?>()
        val payment = wechatResultCallback
        // Every result is collected, so the assertions below can check that exactly one was
        // reported.
        wechatResultCallback = object : WechatResultInternalCallback {
            override fun onResult(error: Throwable?) { results += error }
        }
        try {
            // Built straight from an intent with only the pay URL; no transaction is needed to
            // test the page's error handling.
            val (page, webView) = h5Page(Intent(host.get(), WechatH5PayActivity::class.java)
                .putExtra(WechatPayment.ARG_PAY_URL_KEY, "https://pay.example/h5"))
            val client = shadowOf(webView).webViewClient
            // An error on a sub-resource (mainFrame = false) must neither report nor close the
            // page.
            client.onReceivedError(webView, request("https://pay.example/icon.png", mainFrame = false), webError(WebViewClient.ERROR_FILE_NOT_FOUND, "missing"))
            assertEquals(listOf<Throwable?>(), results)
            client.onReceivedError(webView, request("https://pay.example/h5"), webError(WebViewClient.ERROR_CONNECT, "down"))
            // The main-frame error is reported once, its message built from the error code and
            // description.
            assertEquals("errorCode: ${WebViewClient.ERROR_CONNECT}, description: down", results.single()?.message)
            assertTrue(page.get().isFinishing)
        } finally {
            // Restored even when an assertion fails, so later tests get the original callback.
            wechatResultCallback = payment
        }
    }
}
