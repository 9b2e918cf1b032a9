/*
 * Opens a checkout page for an order built from params and an optional image loader. open installs
 * the loader and starts the tracking session. It then parks the checkout and its callback in the
 * companion's opened slot before starting CheckOutPageActivity, which takes the pair from there
 * rather than from Intent extras.
 */
package com.taptap.payment.checkout.api

import android.app.Activity
import android.content.Intent
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.ImageEngineManager
import com.taptap.payment.checkout.page.checkout.CheckOutPageActivity
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils

/** The checkout page for one order: [open] shows it and reports its outcome to the callback. */
class TapTapCheckOut private constructor(
    internal val params: TapTapCheckOutParams,
    private val imageEngine: TapImageEngine?,
) {

    fun open(activity: Activity, callback: TapTapCheckOutCallback) {
        // Without a loader, the one installed earlier stays in ImageEngineManager.
        imageEngine?.let { ImageEngineManager.imageEngine = it }
        CheckOutTechnologyTrack.paymentStart(
            params.referenceOrderId ?: "",
            params.businessType ?: PaymentBusinessType.DEFAULT
        )
        CheckOutTechnologyTrack.setOpenId(TapPaymentLoginUtils.getOpenId())
        // Must be set before startActivity, because the page reads and clears it in onCreate; a
        // second open before that replaces the first pair.
        opened = this to callback
        activity.startActivity(Intent(activity, CheckOutPageActivity::class.java))
    }

    class Builder {
        private var params: TapTapCheckOutParams? = null
        private var imageEngine: TapImageEngine? = null

        fun params(params: TapTapCheckOutParams) = apply { this.params = params }

        fun imageEngine(imageEngine: TapImageEngine) = apply { this.imageEngine = imageEngine }

        /** null without params. */
        fun build(): TapTapCheckOut? = params?.let { TapTapCheckOut(it, imageEngine) }
    }

    internal companion object {
        /** The checkout that the page shows and the callback it reports to (one page at a time). */
        @Volatile
        var opened: Pair<TapTapCheckOut, TapTapCheckOutCallback>? = null
    }
}
