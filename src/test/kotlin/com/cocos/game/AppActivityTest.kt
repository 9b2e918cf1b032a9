/*
 * Drives AppActivity through Host. Each test sends a script event with its JSON and then checks
 * the (event, JSON) replies Host hands back, along with the activity's state and the orders held
 * by StoreServer. call clears earlier replies, so each assertion sees only what one event
 * produced. Purchases go through the checkout page: the test taps it and then leaves it, and
 * StoreServer marks orders as paid.
 */
package com.cocos.game

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import com.cocos.host.Host
import com.cocos.host.StoreOrders
import com.cocos.host.StoreServer
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.login.TapTapLogin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each script event through JsbBridge as the engine hands it to AppActivity. */
@RunWith(RobolectricTestRunner::class)
class AppActivityTest {
    /**
     * Filled by Host's reply lambda from setUp, in the order the replies arrive.
     */
    private val replies = mutableListOf<Pair<String, String>>()
    private lateinit var host: Host
    private lateinit var app: AppActivity

    @Before
    fun setUp() {
        StoreServer.start()
        // Logging out and leaving compliance first stops an account left by an earlier test from
        // making the first tapTabLoginStatus in the login test answer true.
        TapTapLogin.logout()
        TapTapCompliance.exit()
        host = Host { event, json -> replies.add(event to json) }
        app = host.start()
    }

    /** The replies to [event] that this call brought, as "status message" or the whole JSON. */
    private fun call(event: String, json: String = "{}", reply: String = event): List<String> {
        replies.clear()
        host.call(event, json)
        // Replies to other events are dropped, so call("tapTabInit", INIT) gives only that event's
        // single status reply.
        return replies.filter { it.first == reply }.map { it.second }
    }

    private fun init() = assertEquals(listOf("""{"status":true}"""), call("tapTabInit", INIT))

    private fun signIn() {
        // A login followed by a status query, the pair the payment-limit test needs before its
        // checks answer true.
        call("tapTabLogin")
        call("tapTabLoginStatus")
    }

    @Test
    fun initStartsTheSdkIapAndAds() {
        init()
        assertTrue(app.tapTapIAP != null && app.videoCanLoad)
        // Without TTAdId, init fails with org.json's missing-key message passed through. A body
        // that is not JSON also gives a false status.
        assertEquals(listOf("""{"status":false,"message":"No value for TTAdId"}"""),
            call("tapTabInit", """{"clientId":"c","clientToken":"t","region":"0","debug":"0"}"""))
        assertEquals("false", JSONObject(call("tapTabInit", "not json").single()).getString("status"))
    }

    @Test
    fun deviceIdEndsBehindTheRefusedCertificate() {
        assertEquals(listOf("""{"status":false,"deviceId":""}"""), call("tapTapGetDeviceId"))
    }

    @Test
    fun loginStatusGoesThroughComplianceAndASwitchRestarts() {
        init()
        assertEquals(listOf("""{"status":false}"""), call("tapTabLoginStatus"))
        assertEquals(listOf("""{"status":true,"message":"Login success"}"""), call("tapTabLogin"))
        val account = TapTapLogin.getCurrentTapAccount()!!
        val status = JSONObject(call("tapTabLoginStatus").single())
        assertEquals(account.openId, status.getString("openId"))
        assertEquals(account.name, status.getString("name"))

        // Starting compliance for a different user makes the activity send restartCocos and leaves
        // no logged-in account.
        replies.clear()
        TapTapCompliance.startup(app, "another user")
        host.idle()
        assertEquals(listOf("restartCocos" to """{"status":true}"""), replies)
        assertNull(TapTapLogin.getCurrentTapAccount())
    }

    @Test
    fun shareGoesToTheInstalledTapTap() {
        init()
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.taptap" })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setPackage("com.taptap").setType("image/*"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.taptap"; name = "Share" } })
        val share = """{"title":"t","content":"c","hashtagIds":"1","groupIds":"2","urlList":["content://a/1.png"," "]}"""
        assertEquals(listOf("""{"status":true,"message":"share success"}"""), call("tapTapShare", share))
        // Only the title's "t" is replaced, which gives "title":"", and that is answered with
        // param empty.
        assertEquals(listOf("""{"status":false,"message":"param empty"}"""), call("tapTapShare", share.replace("\"t\"", "\"\"")))
        assertEquals(listOf("""{"status":false,"message":"No value for urlList"}"""), call("tapTapShare", """{"title":"t","content":"c","hashtagIds":"1","groupIds":"2"}"""))
    }

    @Test
    fun rewardedVideoIsShownAndRewardedOnlyAfterInit() {
        val error = """{"status":false,"isError":true}"""
        assertEquals(listOf(error), call("tapTabVideoAd", """{"TTAdVideo":"slot"}"""))
        init()
        // After init, one request gives two replies, a true status and then a false one, neither
        // of them an error. A blank slot id still gives the error reply.
        assertEquals(listOf("""{"status":true,"isError":false}""", """{"status":false,"isError":false}"""),
            call("tapTabVideoAd", """{"TTAdVideo":"slot"}"""))
        assertEquals(listOf(error), call("tapTabVideoAd", """{"TTAdVideo":""}"""))
    }

    @Test
    fun productListTellsTheUnavailableIds() {
        init()
        // The padded " gems_60 " is found and the blank entry is skipped, so only nope is listed
        // as unavailable.
        assertEquals(listOf("""{"status":true,"unavailableProductIds":["nope"]}"""),
            call("tapTapGetProductList", """{"productIdList":[" gems_60 ","nope"," "]}"""))
        // A list holding only blanks counts as empty.
        assertEquals(listOf("""{"status":false,"message":"productIdList empty"}"""),
            call("tapTapGetProductList", """{"productIdList":[" "]}"""))
    }

    /** tapTapPay up to the checkout page; gives the order. */
    private fun payToPage(productId: String, uuid: String): StoreOrders.Order {
        // No reply yet: the purchase waits on the checkout page, with isInPayId set to the
        // product.
        assertEquals(listOf<String>(), call("tapTapPay", """{"productId":"$productId","uuid":"$uuid"}"""))
        assertEquals(productId, app.isInPayId)
        // single also checks that exactly one order carries this uuid as its extra.
        return StoreOrders.orders.values.single { it.extra == uuid }
    }

    @Test
    fun paidPurchaseRunsThroughTheCheckoutPageAndIsFinished() {
        init()
        val order = payToPage("gems_60", "player-1")
        // The order is marked paid before the page is left, so leaving it reports success with
        // this order's id and completes the order.
        StoreServer.markPaid(order.transaction.id)
        replies.clear()
        host.tap("bank_card")
        host.away()
        val reply = JSONObject(replies.single { it.first == "tapTapPay" }.second)
        assertEquals(true, reply.get("status"))
        assertEquals(order.id, reply.getString("orderId"))
        assertEquals("COMPLETED", order.state)
        assertNull(app.isInPayId)
    }

    /** A purchase whose pay flow failed unpaid, and that the player paid afterwards. */
    private fun latePaidOrder(productId: String, uuid: String): StoreOrders.Order {
        val order = payToPage(productId, uuid)
        host.tap("bank_card")
        replies.clear()
        host.away()
        // Leaving the page unpaid gives a false status and clears isInPayId. The payment is only
        // marked afterwards.
        assertEquals("false", JSONObject(replies.single { it.first == "tapTapPay" }.second).getString("status"))
        assertNull(app.isInPayId)
        StoreServer.markPaid(order.transaction.id)
        return order
    }

    @Test
    fun unpaidPurchaseFailsAndNoDoneOrderFinishesItOncePaid() {
        init()
        val order = latePaidOrder("gems_300", "player-2")
        // The order paid after its flow failed is found by product and completed, and its
        // purchaseToken comes back.
        val reply = JSONObject(call("tapTapNoDoneOrder", """{"productId":"gems_300"}""").single())
        assertEquals(order.purchaseToken, reply.getString("purchaseToken"))
        assertEquals("COMPLETED", order.state)
        assertEquals(listOf("""{"status":false,"message":"productId"}"""), call("tapTapNoDoneOrder", """{"productId":""}"""))
        // Now that the order is completed, the same product's query finds no order left.
        assertEquals(listOf("""{"status":false,"message":"tapTapNoDoneOrder order empty"}"""),
            call("tapTapNoDoneOrder", """{"productId":"gems_300"}"""))
    }

    @Test
    fun badPayCallsLeaveNoPaymentInProgress() {
        init()
        assertEquals(listOf("""{"status":false,"message":"Missing productId or uuid"}"""), call("tapTapPay", """{"productId":"gems_60","uuid":""}"""))
        // Both the blank uuid and the missing uuid are refused before isInPayId is set.
        assertNull(app.isInPayId)
        assertEquals(listOf("""{"status":false,"message":"No value for uuid"}"""), call("tapTapPay", """{"productId":"gems_60"}"""))
        assertNull(app.isInPayId)
    }

    @Test
    fun onResumeRecoversAPaidPurchaseWhoseListenerDidNotReport() {
        init()
        val order = latePaidOrder("no_ads", "player-3")
        // Setting isInPayId by hand restores the paying state that the failed flow cleared, so
        // leaving the page looks the order up again.
        app.isInPayId = "no_ads"
        replies.clear()
        host.away()
        assertEquals(order.id, JSONObject(replies.single { it.first == "tapTapPay" }.second).getString("orderId"))
        assertEquals("COMPLETED", order.state)
    }

    @Test
    fun aFailedUnfinishedPurchaseQueryIsAnsweredAndResumeGoesOn() {
        init()
        signIn()
        val unfinished = StoreServer.routes.getValue("/order/v1/unfinished-list")
        // The unfinished-order route now throws a server failure, so both the query event and the
        // paying-state check meet a failing server.
        StoreServer.routes["/order/v1/unfinished-list"] = { throw StoreServer.Failure("server_error", null, "down") }
        val crashes = mutableListOf<Throwable>()
        // Anything handed to this thread's uncaught-exception handler is collected, so the test
        // can assert that the failed query crashed nothing.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            assertEquals(listOf("""{"status":false,"message":"tapTapNoDoneOrder order empty"}"""),
                call("tapTapNoDoneOrder", """{"productId":"gems_60"}"""))
            app.isInPayId = "gems_60"
            replies.clear()
            host.away()
            // With the query failing, leaving the page sends no tapTapPay reply at all.
            assertEquals(listOf<Pair<String, String>>(), replies)
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
            // StoreServer.routes outlives this test, so the real route is restored even when an
            // assertion fails.
            StoreServer.routes["/order/v1/unfinished-list"] = unfinished
        }
    }

    @Test
    fun paymentLimitCountsTheReportedPayments() {
        init()
        // Before sign-in, both the check and the report fail with their fixed messages.
        assertEquals(listOf("""{"status":false,"message":"充值限额查询失败"}"""), call("tapTapCheckPayment", """{"amount":600}"""))
        assertEquals(listOf("""{"status":false,"message":"充值上报失败"}"""), call("tapTapSubmitPayment", """{"amount":600}"""))
        signIn()
        assertEquals(listOf("""{"status":true,"message":""}"""), call("tapTapCheckPayment", """{"amount":19600}"""))
        assertEquals(listOf("""{"status":true,"message":"充值上报成功"}"""), call("tapTapSubmitPayment", """{"amount":600}"""))
        // 19600 passed before the 600 was reported and fails after it, so the check counts the
        // submitted amounts.
        assertEquals(listOf("""{"status":false,"message":"达到充值限制额度"}"""), call("tapTapCheckPayment", """{"amount":19600}"""))
        for (event in listOf("tapTapCheckPayment", "tapTapSubmitPayment")) {
            // A zero amount and a missing amount are each refused, by both events, with the same
            // replies.
            assertEquals(listOf("""{"status":false,"message":"amount参数异常"}"""), call(event, """{"amount":0}"""))
            assertEquals(listOf("""{"status":false,"message":"No value for amount"}"""), call(event))
        }
    }

    @Test
    fun outGameFinishes() {
        call("outGame")
        assertTrue(app.isFinishing)
    }

    companion object {
        /**
         * The init parameters with both ad fields. Dropping TTAdId makes init fail, as the first
         * test shows.
         */
        const val INIT = """{"clientId":"c","clientToken":"t","region":"0","debug":"1","TTAdId":"5001","TTAdName":"Game"}"""
    }
}
