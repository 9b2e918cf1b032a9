package com.taptap.payment.iap

import android.app.Activity
import com.cocos.host.StoreOrders
import com.cocos.host.StoreServer
import com.taptap.payment.checkout.PageDriver
import com.taptap.payment.checkout.PageDriver.PAGE
import com.taptap.payment.checkout.PageDriver.started
import com.taptap.payment.checkout.PageDriver.tap
import com.taptap.payment.checkout.PageDriver.waitFor
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.api.TapTapIAP
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.login.TapTapLogin
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class TapTapIAPTest {
    private lateinit var host: ActivityController<Activity>
    private lateinit var iap: TapTapIAP

    @Before
    fun setUp() {
        StoreServer.start()
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client", "token", 0))
        // Every purchase starts signed out, which lets the paid test check afterwards that buying
        // left an account signed in.
        TapTapLogin.logout()
        host = PageDriver.host()
        iap = TapTapIAP.newBuilder().build()
    }

    @After
    fun tearDown() = PageDriver.closeAll()

    private fun query(ids: List<String>): Triple<TapPaymentResult, List<ProductDetails>?, List<String>?> {
        var answer: Triple<TapPaymentResult, List<ProductDetails>?, List<String>?>? = null
        val products = ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType("inapp").build() }
        iap.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { r, d, u ->
            answer = Triple(r, d, u)
        }
        return waitFor { answer }
    }

    /** Buys [productId] up to the checkout page; [onPage] acts there. Gives the listener's answer and the order. */
    private fun buy(productId: String, onPage: (Activity, StoreOrders.Order) -> Unit): Pair<TapPaymentResult, Purchase?> {
        // The billing params need real ProductDetails from the server, and single() fails if the
        // id is unknown.
        val details = query(listOf(productId)).second!!.single()
        // A fresh random account per purchase makes the order lookup below unique, even though
        // StoreOrders keeps orders from earlier purchases.
        val account = UUID.randomUUID().toString()
        var answer: Pair<TapPaymentResult, Purchase?>? = null
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParams(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
            .setObfuscatedAccountId(account).build()
        val launched = iap.launchBillingFlow(host.get(), params) { r, p -> answer = r to p }
        // launchBillingFlow answers OK right away once the flow starts; the final result reaches
        // the listener later.
        assertEquals(TapPaymentResponseCode.OK, launched.responseCode)
        val page = started(host.get(), PAGE)
        // single fails the test unless exactly one order carries this account in its extra.
        onPage(page.get(), StoreOrders.orders.values.single { it.extra == account })
        return waitFor { answer }
    }

    private fun finish(purchase: Purchase): TapPaymentResult {
        var answer: TapPaymentResult? = null
        iap.finishPurchaseAsync(FinishPurchaseParams.newBuilder().setId(purchase.orderId).setPurchaseToken(purchase.purchaseToken).build()) { r, _ ->
            answer = r
        }
        return waitFor { answer }
    }

    private fun unfinished(): List<Purchase> {
        var answer: List<Purchase>? = null
        iap.queryUnfinishedPurchaseAsync { _, list -> answer = list }
        return waitFor { answer }
    }

    @Test
    fun queryProductsAnswersKnownAndUnavailableIdsInBatchesOf100() {
        val (result, details, unavailable) = query(listOf("gems_60", "nope"))
        assertEquals(TapPaymentResponseCode.OK, result.responseCode)
        assertEquals(listOf("60 Gems"), details!!.map { it.name })
        assertEquals(listOf("nope"), unavailable)

        // 152 ids in all: gems_60 first, then gems_300 at index 121, which lies past the first
        // 100. Both known ids must come back in request order across the batches, and all 150 x
        // ids must be listed as unavailable.
        val many = (1..150).map { "x$it" }.toMutableList().apply { add(120, "gems_300"); add(0, "gems_60") }
        val (big, bigDetails, bigUnavailable) = query(many)
        assertEquals(TapPaymentResponseCode.OK, big.responseCode)
        assertEquals(listOf("gems_60", "gems_300"), bigDetails!!.map { it.productId })
        assertEquals(150, bigUnavailable!!.size)
    }

    @Test
    fun paidPurchaseRunsThroughSignInAndCheckoutPageThenFinishes() {
        val (result, purchase) = buy("gems_60") { page, order ->
            StoreServer.markPaid(order.transaction.id)
            tap(page, "bank_card")
        }
        assertEquals(TapPaymentResponseCode.OK, result.responseCode)
        assertEquals("gems_60", purchase!!.productId)
        assertTrue(TapTapLogin.getCurrentTapAccount() != null)
        // A paid purchase is listed as unfinished until finishPurchaseAsync completes it.
        assertTrue(unfinished().any { it.orderId == purchase.orderId })

        assertEquals(TapPaymentResponseCode.OK, finish(purchase).responseCode)
        // Finishing moves the server's order to COMPLETED.
        assertEquals("COMPLETED", StoreOrders.orders.getValue(purchase.orderId).state)
        assertTrue(unfinished().none { it.orderId == purchase.orderId })
    }

    @Test
    fun unpaidPurchaseEndsInErrorAndCannotBeFinished() {
        lateinit var unpaid: StoreOrders.Order
        val (result, purchase) = buy("gems_300") { page, order ->
            unpaid = order
            tap(page, "bank_card")
            // the browser opened on the provider's page; the player comes back without paying
            (started(page, GenericActivity::class.java.name).get() as GenericActivity).processPayment()
        }
        assertEquals(TapPaymentResponseCode.ERROR, result.responseCode)
        assertNull(purchase)
        // The listener gave no Purchase, so one is rebuilt from the server's order; finishing an
        // unpaid order answers ERROR.
        val finished = finish(Purchase(unpaid.id, unpaid.productId, unpaid.purchaseToken))
        assertEquals(TapPaymentResponseCode.ERROR, finished.responseCode)
    }

    @Test
    fun cancelOnThePageClosesTheOrder() {
        lateinit var order: StoreOrders.Order
        val (result, purchase) = buy("no_ads") { page, o ->
            order = o
            tap(page, "Cancel")
        }
        assertEquals(TapPaymentResponseCode.USER_CANCELED, result.responseCode)
        assertNull(purchase)
        // takeIf turns false into null, so waitFor keeps pumping until the order's closed flag is
        // true.
        waitFor { order.closed.takeIf { it } }
    }
}
