/*
 * Base class for payment tests. Before each test it starts StoreServer, initialises the SDK and
 * builds a host activity that subclasses pass to TapTapPayment; after each test it pauses, stops
 * and destroys that host. request and webError build the WebResourceRequest and WebResourceError
 * objects that tests hand to a WebViewClient's callbacks.
 */
package com.taptap.payment.core

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.cocos.host.StoreServer
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Starts the store server stand-in and the SDK, and a plain activity that payments start from. */
abstract class PaymentHostTest {
    /**
     * Rebuilt before every test, so a value from one test must not be kept for the next.
     */
    protected lateinit var host: ActivityController<Activity>

    @Before
    fun startHost() {
        StoreServer.start()
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client", "token", 0))
        host = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun closeHost() {
        // Takes the host down in lifecycle order after every test.
        host.pause().stop().destroy()
    }

    /** A pay page's request for [url]: the main page's, or a sub-resource's. */
    protected fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        // Passing mainFrame false makes a sub-resource request, such as an image on the page.
        override fun isForMainFrame() = mainFrame
        // The remaining answers are fixed: never a redirect or a gesture, always GET with no
        // headers.
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    protected fun webError(code: Int, description: String): WebResourceError = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription(): CharSequence = description
    }
}
