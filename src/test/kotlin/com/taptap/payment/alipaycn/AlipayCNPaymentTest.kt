/*
 * Checks the Alipay payment paths under Robolectric: app pay through AlipayCNNativeActivity and
 * web pay through AlipayCNWebActivity. Each test sets the PayTask answer and creates a transaction
 * on StoreServer. It then calls TapTapPayment.pay from the host activity, and the pay helper
 * builds whichever activity the payment started, so that activity's result reaches a
 * PaymentRecorder. The outcome depends on both the PayTask answer and whether StoreServer has the
 * transaction paid. The last test swaps the package-level alipayCNResultCallback and restores it
 * in finally, so later tests get the payment's own callback back.
 */
package com.taptap.payment.alipaycn

import com.taptap.payment.core.PaymentHostTest
import com.taptap.payment.core.PaymentRecorder
import com.taptap.payment.checkout.PageDriver.waitFor
import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alipay.sdk.app.PayTask
import com.cocos.host.StoreServer
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import org.junit.After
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
class AlipayCNPaymentTest : PaymentHostTest() {
    /**
     * PayTask's answer is set on the class rather than on an instance, so it outlives a test;
     * putting 6001 back after each test keeps one test's answer from leaking into the next.
     */
    @After
    fun resetAnswer() {
        PayTask.setAnswer("6001", "unpaid")
    }

    /** Pays a new transaction, which the server then has paid when [paid], and gives the activity that AlipayCNPayment started. */
    private fun pay(method: String, paid: Boolean): Pair<PaymentRecorder, ActivityController<Activity>> {
        // System.nanoTime() keeps order ids distinct, because appPaymentResultCodes calls pay
        // several times within one test.
        val tx = StoreServer.createTransaction("order-${System.nanoTime()}", "6.00", "CNY", "100 gems")
        val recorder = PaymentRecorder()
        TapTapPayment.pay(host.get(), TapTapQueryInfoRequestBean(tx.id, method), recorder)
        // Robolectric's nextStartedActivity removes the Intent it returns, so a later call in the
        // same test sees the next activity started rather than this one again.
        val started = waitFor { shadowOf(host.get()).nextStartedActivity }
        // The transaction is marked paid after the payment activity is started but before that
        // activity is created and set up below.
        if (paid) StoreServer.markPaid(tx.id)
        if (method == AlipayCNPayment.APP_PAY_METHOD) {
            // The app-pay Intent must carry order info that contains this transaction's id.
            assertTrue(started.getStringExtra(AlipayCNNativeActivity.EXTRA_APP_PAY_ORDER_INFO)!!.contains(tx.id))
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(started.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume, which is where it begins
        // its payment work.
        return recorder to Robolectric.buildActivity(type, started).setup()
    }

    @Test
    fun appPaymentSucceedsWhenAlipayAndTheServerReportItPaid() {
        PayTask.setAnswer("9000", "")
        val (recorder, _) = pay(AlipayCNPayment.APP_PAY_METHOD, paid = true)
        assertEquals(TapTapTransaction.TransactionState.SUCCESS, waitFor { recorder.success }.status)
    }

    @Test
    fun appPaymentResultCodes() {
        // 8000 and 6004 leave the outcome to the server's confirmation, like 9000
        for (code in listOf("8000", "6004")) {
            PayTask.setAnswer(code, "")
            val (recorder, _) = pay(AlipayCNPayment.APP_PAY_METHOD, paid = true)
            assertEquals(TapTapTransaction.TransactionState.SUCCESS, waitFor { recorder.success }.status)
        }
        // These codes fail even though the server has the transaction paid: 6001 gives
        // PAYMENT_CANCEL, 6002 gives NETWORK_ERROR and 4000 gives PAYMENT_FAILED. In each case the
        // activity finishes itself, and only for 4000 does the PayTask memo become the failure
        // message.
        for ((code, error) in listOf("6001" to ErrorCode.PAYMENT_CANCEL, "6002" to ErrorCode.NETWORK_ERROR, "4000" to ErrorCode.PAYMENT_FAILED)) {
            PayTask.setAnswer(code, "memo $code")
            val (recorder, activity) = pay(AlipayCNPayment.APP_PAY_METHOD, paid = true)
            val failure = waitFor { recorder.failure }
            assertEquals(error, failure.code)
            assertTrue(activity.get().isFinishing)
            if (code == "4000") assertEquals("memo 4000", failure.message)
        }
    }

    @Test
    fun wapPaymentIsInterceptedBySdkOrHandedToTheBrowser() {
        // The first web payment stays unpaid on the server, and PayTask's 6002 answer for the
        // intercepted URL must turn into NETWORK_ERROR.
        PayTask.setAnswer("6002", "")
        val (intercepted, page) = pay(AlipayCNPayment.H5_PAY_METHOD, paid = false)
        val webView = page.get().findViewById<WebView>(R.id.web_view)
        val url = page.get().intent.getStringExtra(AlipayCNWebActivity.EXTRA_ALIPAY_PAY_URL)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // The page's client claims the pay URL (returns true) instead of letting the WebView load
        // it, and the PayTask answer then decides the result.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url))
        assertEquals(ErrorCode.NETWORK_ERROR, waitFor { intercepted.failure }.code)

        // The second web payment is paid on the server. An alipays: link goes to another app
        // through ACTION_VIEW, and the result comes from the server rather than from PayTask's
        // 6002.
        val (browsed, second) = pay(AlipayCNPayment.H5_PAY_METHOD, paid = true)
        val secondView = second.get().findViewById<WebView>(R.id.web_view)
        assertTrue(shadowOf(secondView).webViewClient.shouldOverrideUrlLoading(secondView, "alipays://platformapi/startApp"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(second.get()).nextStartedActivity.action)
        // No result arrives while the other app is in front; pausing and resuming the page makes
        // the payment report SUCCESS.
        assertNull(browsed.success)
        second.pause().resume()
        assertEquals(TapTapTransaction.TransactionState.SUCCESS, waitFor { browsed.success }.status)
    }

    @Test
    fun wapPageFollowsTheRequestedUrlAndEndsOnlyOnAMainPageError() {
        // Collects every result the web page reports, in order, in place of a real payment's
        // handling.
        val results = mutableListOf<Throwable?>()
        val payment = alipayCNResultCallback
        alipayCNResultCallback = object : AlipayCNResultInternalCallback {
            override fun onResult(e: Throwable?) { results += e }
        }
        try {
            val page = Robolectric.buildActivity(AlipayCNWebActivity::class.java, Intent(host.get(), AlipayCNWebActivity::class.java)
                .putExtra(AlipayCNWebActivity.EXTRA_ALIPAY_PAY_URL, "https://pay.example/wap")).setup()
            val webView = page.get().findViewById<WebView>(R.id.web_view)
            val client = shadowOf(webView).webViewClient
            // An alipays: link is claimed by the client and sent out as an Intent whose data is
            // the link itself.
            assertTrue(client.shouldOverrideUrlLoading(webView, request("alipays://platformapi/startApp")))
            assertEquals("alipays://platformapi/startApp", shadowOf(page.get()).nextStartedActivity.dataString)
            // A sub-resource error (mainFrame false) reports nothing and leaves the page open.
            // Only the main frame's connect error reports NETWORK_ERROR and finishes the page.
            client.onReceivedError(webView, request("https://pay.example/icon.png", mainFrame = false), webError(WebViewClient.ERROR_FILE_NOT_FOUND, "missing"))
            assertEquals(listOf<Throwable?>(), results)
            client.onReceivedError(webView, request("https://pay.example/wap"), webError(WebViewClient.ERROR_CONNECT, "down"))
            assertEquals(ErrorCode.NETWORK_ERROR, (results.single() as PaymentException).code)
            assertTrue(page.get().isFinishing)
        } finally {
            // Restores the payment's own callback even when an assertion fails.
            alipayCNResultCallback = payment
        }
    }
}
