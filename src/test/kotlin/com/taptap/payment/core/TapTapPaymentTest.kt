/*
 * Checks TapTapPayment in core: the generic payment that opens the browser on the provider URL,
 * confirming and cancelling transactions on StoreServer, how PaymentSDKNetImpl maps server error
 * bodies to ErrorCode, and method support by registered provider. The generic tests walk the host,
 * GenericActivity and the browser through Robolectric lifecycle steps, and a result arrives only
 * after the host comes back to the front. One test replaces the package-level
 * genericResultCallback and puts it back in finally, so other tests keep the payment's own
 * callback.
 */
package com.taptap.payment.core

import com.taptap.payment.checkout.PageDriver.waitFor
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.cocos.host.StoreServer
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.core.payments.GenericPayment
import com.taptap.payment.core.payments.GenericResultInternalCallback
import com.taptap.payment.core.payments.genericResultCallback
import com.taptap.payment.core.payments.setGenericResultCallback
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapTapPaymentTest : PaymentHostTest() {
    /** Pays with a generic method: the browser opens on the provider URL, then the app comes back. */
    private fun payGeneric(paid: Boolean): PaymentRecorder {
        val tx = StoreServer.createTransaction("order-1", "6.00", "CNY", "100 gems")
        val recorder = PaymentRecorder()
        // bank_card is paid as a generic method, so the payment starts GenericActivity.
        TapTapPayment.pay(host.get(), TapTapQueryInfoRequestBean(tx.id, "bank_card"), recorder)
        val started = waitFor { shadowOf(host.get()).nextStartedActivity }
        assertEquals(GenericActivity::class.java.name, started.component?.className)
        val generic = Robolectric.buildActivity(GenericActivity::class.java, started).setup()
        // Setting up GenericActivity opens the browser on StoreServer's generic page for this
        // transaction id.
        val browser = shadowOf(generic.get()).nextStartedActivity
        assertEquals("${StoreServer.baseUrl}/checkout/v1/generic-page?transaction_id=${tx.id}", browser.dataString)
        if (paid) StoreServer.markPaid(tx.id)
        // Stopping both activities and then restarting the host plays the player going to the
        // browser and returning; the result arrives only after this.
        host.pause().stop()
        generic.pause().stop()
        host.restart().resume()
        waitFor { recorder.success ?: recorder.failure }
        // GenericActivity is destroyed only once a result came, so it stays alive while the
        // payment step runs.
        generic.destroy()
        return recorder
    }

    @Test
    fun genericPaymentSucceedsOnlyOnceTheServerHasItPaid() {
        // Returning from the browser without paying fails with PAYMENT_FAILED and gives no
        // success.
        val unpaid = payGeneric(paid = false)
        assertNull(unpaid.success)
        assertEquals(ErrorCode.PAYMENT_FAILED, unpaid.failure?.code)

        val paid = payGeneric(paid = true)
        assertNull(paid.failure)
        assertEquals(TapTapTransaction.TransactionState.SUCCESS, paid.success?.status)
    }

    @Test
    fun genericPaymentStepRunsOnceHoweverOftenTheAppComesBack() {
        val results = mutableListOf<Throwable?>()
        val payment = genericResultCallback!!
        // Replaces the callback the payment step reports to, so results records each report
        // without a real payment behind tx-1.
        setGenericResultCallback(object : GenericResultInternalCallback() {
            override fun onResult(throwable: Throwable?) { results += throwable }
        })
        try {
            val generic = Robolectric.buildActivity(GenericActivity::class.java, Intent(host.get(), GenericActivity::class.java)
                .putExtra(GenericPayment.ARG_TRANSACTION_KEY, "tx-1")).setup()
            generic.pause().stop()
            // The host comes back twice, idling 2 s each time, yet results must hold exactly one
            // null: the step ran once and reported no error.
            repeat(2) {
                host.pause().stop()
                host.restart().resume()
                shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
            }
            assertEquals(listOf<Throwable?>(null), results)
            generic.destroy()
        } finally {
            setGenericResultCallback(payment)
        }
    }

    @Test
    fun confirmAndCancelTransaction() = runBlocking {
        val open = StoreServer.createTransaction("order-2", "1.00", "CNY", null)
        // Cancelling an open transaction answers true, and the object StoreServer returned now
        // reads CANCELED.
        assertTrue(TapTapPayment.cancelTransaction("order-2", open.id, "client").getOrThrow())
        assertEquals("CANCELED", open.status)

        val bought = StoreServer.createTransaction("order-3", "1.00", "CNY", null)
        StoreServer.markPaid(bought.id)
        assertTrue(TapTapPayment.confirmTransaction("order-3", bought.id, "client").getOrThrow())
        // a paid transaction can't be cancelled: the server's business code maps to its ErrorCode
        val error = TapTapPayment.cancelTransaction("order-3", bought.id, "client").exceptionOrNull()
        assertEquals(ErrorCode.ORDER_VERIFY_ERROR, (error as PaymentException).code)
    }

    @Test
    fun serverErrorBodiesMapToErrorCodes() {
        val net = PaymentSDKNetImpl()
        // map calls handleFailedResult with an error string, an optional business code and the
        // message "m", and returns the ErrorCode it maps to.
        fun map(error: String, code: Int? = null) =
            (net.handleFailedResult(TapHttpResponseError(error, code, "m")) as PaymentException).code
        assertEquals(ErrorCode.ORDER_NOT_APPROVED, map("business_code_error", ErrorCode.ORDER_NOT_APPROVED.code))
        // A business_code_error whose code matches an ErrorCode maps to that ErrorCode, while one
        // with no match, e.g. 42, falls back to NETWORK_ERROR.
        assertEquals(ErrorCode.NETWORK_ERROR, map("business_code_error", 42))
        assertEquals(ErrorCode.NOT_LOGIN, map("access_denied"))
        assertEquals(ErrorCode.TIME_NOT_SYNC, map("invalid_time"))
        // An unknown error string and a null error both give INTERNAL_SERVER_ERROR.
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, map("unknown"))
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, (net.handleFailedResult(null) as PaymentException).code)
    }

    @Test
    fun methodIsSupportedOnlyWhenItsProviderIsRegistered() {
        // Before any provider is registered, neither a stripe method nor an unknown name is
        // supported.
        assertFalse(TapTapPayment.isPaymentMethodSupported("stripe_card"))
        assertFalse(TapTapPayment.isPaymentMethodSupported("no_such_method"))
        TapTapPayment.registerPayment(object : IPayment {
            override val provider = "stripe"
            override fun register(activity: Activity) {}
            override suspend fun getTradeCreationParams() = TradeCreationParams(null, null)
            override suspend fun processPayment(transaction: TapTapTransaction, providerParams: ProcessPaymentParamsBean) =
                Result.success(transaction)
        })
        // Registering a provider named stripe makes STRIPE_CARD supported, so the check ignores
        // case.
        assertTrue(TapTapPayment.isPaymentMethodSupported("STRIPE_CARD"))
    }
}
