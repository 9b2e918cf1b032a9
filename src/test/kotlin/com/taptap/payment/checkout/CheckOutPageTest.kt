/*
 * Opens the checkout page through TapTapCheckOut for a reference order that StoreServer doesn't
 * have yet, then checks the page recovers once the order exists. PageDriver drives the flow:
 * started builds the page from the Intent the host launched, and find, tap and waitFor work on its
 * views while running the main looper. A back press must deliver USER_CANCELED to the open
 * callback. closeAll then destroys the host and the page so neither stays started for later tests.
 */
package com.taptap.payment.checkout

import com.cocos.host.StoreServer
import com.taptap.payment.checkout.PageDriver.PAGE
import com.taptap.payment.checkout.PageDriver.find
import com.taptap.payment.checkout.PageDriver.started
import com.taptap.payment.checkout.PageDriver.tap
import com.taptap.payment.checkout.PageDriver.waitFor
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CheckOutPageTest {
    @Test
    fun failedLoadShowsRetryAndRetryListsTheMethods() {
        StoreServer.start()
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client", "token", 0))
        val host = PageDriver.host()
        var result: TapPaymentResult? = null
        TapTapCheckOut.Builder()
            .params(TapTapCheckOutParams(referenceOrderId = "game-order-1", businessType = PaymentBusinessType.GAME))
            .build()!!
            .open(host.get()) { result = it }
        // started fails the test unless the host launched PAGE.
        val page = started(host.get(), PAGE).get()

        // the server has no such order yet: the page offers a retry and no method
        waitFor { find(page.window.decorView, "Retry") }
        assertNull(find(page.window.decorView, "bank_card"))
        // The transaction is created under the same reference order id only after the failed load,
        // so only the retry can find it and list bank_card.
        StoreServer.createTransaction("game-order-1", "1.00", "CNY", "a sword", "GAME")
        tap(page, "Retry")
        waitFor { find(page.window.decorView, "bank_card") }

        page.onBackPressed()
        assertEquals(TapPaymentResponseCode.USER_CANCELED, result?.responseCode)
        PageDriver.closeAll()
    }
}
