// Stand-in for the TapTap compliance (real-name and payment limit) service: sessions and reported payments kept in memory.
package com.taptap.sdk.compliance

import android.app.Activity
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}

object TapTapCompliance {
    const val LOGIN_SUCCESS = 500
    const val EXITED = 1000
    const val SWITCH_ACCOUNT = 1001
    const val INVALID_CLIENT_OR_NETWORK_ERROR = 1200

    /** The setting: the most a user may pay in total, in the amounts' unit. */
    const val PAYMENT_LIMIT_PROPERTY = "compliance.paymentLimit"

    private var callback: TapTapComplianceCallback? = null
    private var userId: String? = null
    private val paid = HashMap<String, Int>()

    /**
     * One lifetime total for every user, read from the property on each check (default 20000); the
     * real service sets limits by the user's age, per payment and per month.
     */
    private val limit get() = System.getProperty(PAYMENT_LIMIT_PROPERTY, "20000").toInt()

    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        this.callback = callback
    }

    /** Starts a session for a signed-in user; a start for another user while one runs is an account switch. */
    @JvmStatic
    fun startup(activity: Activity, userId: String) {
        val options = TapTapSdk.moduleOptions.filterIsInstance<TapTapComplianceOptions>().firstOrNull()
        val running = this.userId
        when {
            !TapTapSdk.isInitialized || options == null || userId.isEmpty() -> report(INVALID_CLIENT_OR_NETWORK_ERROR)
            running != null && running != userId && options.switchAccount -> report(SWITCH_ACCOUNT)
            else -> {
                this.userId = userId
                report(LOGIN_SUCCESS)
            }
        }
    }

    @JvmStatic
    fun exit() {
        if (userId != null) {
            userId = null
            report(EXITED)
        }
    }

    @JvmStatic
    fun checkPaymentLimit(activity: Activity, amount: Int, callback: TapTapCallback<CheckPaymentResult>) {
        val user = userId ?: return callback.onFail(TapTapException("compliance is not started"))
        callback.onSuccess(CheckPaymentResult((paid[user] ?: 0) + amount <= limit))
    }

    @JvmStatic
    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>) {
        val user = userId ?: return callback.onFail(TapTapException("compliance is not started"))
        paid[user] = (paid[user] ?: 0) + amount
        callback.onSuccess(JsonPrimitive(paid[user]))
    }

    private fun report(code: Int) {
        callback?.onComplianceResult(code, null)
    }
}
