/*
 * Wraps a generic provider's error in the localized payment-failed message.
 */
package com.taptap.payment.core.exception

import android.content.Context
import com.taptap.payment.core.R

/** The message shown for an error that the generic provider's server step reports. */
object GenericErrorConvert {
    /**
     * For example, "timeout" gives "<message> (timeout)"; a null context returns "timeout" alone.
     */
    fun explain(context: Context?, error: String): String =
        context?.getString(R.string.page_purchase_on_payment_failed)?.let { "$it ($error)" } ?: error
}
