/*
 * Runs one generic payment: on the first resume it opens the pay page URL in a browser, and when
 * the app comes back to the foreground it finishes the payment and reports the outcome. The first
 * call to processPayment only opens the page and removes the "url" extra, so the next call goes on
 * to check the order and either authorize with the code in the return URI or report success at
 * once. The lifecycle callbacks and the delayed coroutine share shouldExecuteForeground.
 * paymentProcessed makes the step after the pay page run at most once. Every ending goes through
 * returnResult, which reports to genericResultCallback and finishes.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.taptap.payment.core.R
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleCallbacks
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 用途：通用支付的 Activity
 */
class GenericActivity : Activity() {
    private var orderId: String? = null
    private var method: String? = null
    /**
     * Lets onResume start the flow only once; later returns are handled by the foreground
     * callback.
     */
    private var resumedOnce = false
    /**
     * Chooses between authorizing with a returned code and reporting checkout success without a
     * request.
     */
    private var needAuthCode = false

    /**
     * Query parameter that holds the auth code in the return URI; the "genericAuthKey" extra can
     * replace it.
     */
    private var authKey = "authCode"

    /**
     * Cancelled in onDestroy, which also drops any pending delayed check or authorize call started
     * on scope.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Cleared on background so that a foreground check still waiting in its delay is skipped.
     */
    val shouldExecuteForeground = AtomicBoolean(true)
    // Set once the step after the pay page has run, so later returns to the foreground do not
    // authorize or report again.
    private val paymentProcessed = AtomicBoolean(false)
    /**
     * Registered in onCreate and unregistered in onDestroy, so events only arrive while this
     * activity exists.
     */
    private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {

        override fun onBackground(context: Context) {
            super.onBackground(context)
            shouldExecuteForeground.set(false)
        }

        override fun onForeground(context: Context) {
            super.onForeground(context)
            shouldExecuteForeground.set(true)
            // 每次回到前台，延迟后若仍在前台则继续支付流程
            scope.launch {
                // If the app leaves the foreground within this second, the flag is false by the
                // time the check runs and processPayment is not called.
                delay(1000)
                if (shouldExecuteForeground.get()) {
                    processPayment()
                }
            }
        }
    }

    private fun processAutoDebitAdd() {

        val uri = Uri.parse(GenericPayment.RESULT_URL)
        val intentData = intent.data
        if (intentData == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "return_data_is_null",
                "Intent data is null"
            )
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, "Intent data is null"))
            return
        } else {
            // Only scheme, host and path must equal RESULT_URL; the query string may differ, since
            // it carries the auth code.
            if ((intentData.scheme != uri.scheme || intentData.host != uri.host || intentData.path != uri.path)) {
                TapPaymentTechnologyTrack.PaymentDuration.endType(
                    "return_data_is_un_law_full",
                    "return_data_is_un_law_full"
                )
                returnResult(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        getString(R.string.page_purchase_on_payment_failed)
                    )
                )
                return
            }
        }
        val authCode = intent.data?.getQueryParameter(authKey)
        // A missing parameter gives null and fails here; a parameter that is present but empty
        // gives "" and goes on to authorize.
        if (authCode == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "return_data_auth_code_is_null",
                "return_data_auth_code_is_null"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }

        scope.launch {
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            // processPayment has already rejected a null orderId before it calls this, so the
            // empty fallback is not reached from there.
            PaymentNetProxy.authorize(orderId ?: "", authCode)
                .onFailure {
                    TapPaymentTechnologyTrack.PaymentDuration.endType(
                        "confirm_error",
                        it.message ?: ""
                    )
                    withContext(Dispatchers.Main) {
                        returnResult(it)
                    }
                }
                .onSuccess {
                    withContext(Dispatchers.Main) {
                        returnResult(null)
                    }
                }
        }
    }

    private fun processCheckOut() {
        // No network call is made; this path records the request time and reports success.
        scope.launch {
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            withContext(Dispatchers.Main) {
                returnResult(null)
            }
        }
    }

    fun processPayment() {
        val url = intent.extras?.getString("url")
        // 打开支付页面时要屏蔽支付成功回调逻辑，通过 url 参数是否为 null 来标记后续流程
        if (url != null) {
            TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(intent)
            // Removes the extra from the activity's own intent, so the next call skips this branch
            // and goes on to finish the payment.
            this.intent.removeExtra("url")
            return
        }
        // Both onResume and the foreground callback can call this; the compare-and-set lets only
        // the first caller pass.
        if (!paymentProcessed.compareAndSet(false, true)) {
            return
        }
        if (orderId == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "payment_activity_intent_data_null",
                "orderId is null"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }

        if (needAuthCode) {
            processAutoDebitAdd()
        } else {
            processCheckOut()
        }
        // Runs right after the branch; if the auth path already failed, this still runs after
        // returnResult.
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
    }

    /**
     * A null exception means success.
     */
    fun returnResult(exception: Throwable?) {
        genericResultCallback?.onResult(exception)
        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so getString returns localized messages.
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(
            lifecycleCallbacks
        )

        intent.extras?.getString("order")?.let {
            orderId = it
        }
        intent.extras?.getString("method")?.let {
            method = it
        }
        needAuthCode =
            intent.extras?.getBoolean("needAuthCode", needAuthCode) ?: needAuthCode
        // 查询参数的 key
        intent.extras?.getString("genericAuthKey", authKey)?.let {
            authKey = it
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(
            lifecycleCallbacks
        )
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the intent, so the return deep link and its auth code are what
        // processAutoDebitAdd reads.
        setIntent(intent)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        orderId = savedInstanceState.getString("order")
        method = savedInstanceState.getString("method")
        needAuthCode = savedInstanceState.getBoolean("needAuthCode", false)
    }

    override fun onResume() {
        super.onResume()
        if (resumedOnce) {
            return
        }
        processPayment()
        resumedOnce = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("order", orderId)
        outState.putString("method", method)
        outState.putBoolean("needAuthCode", needAuthCode)
        super.onSaveInstanceState(outState)
    }
}
