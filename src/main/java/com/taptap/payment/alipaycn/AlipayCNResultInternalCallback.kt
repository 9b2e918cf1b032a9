/*
 * One global slot for the Alipay CN result callback; setting it again replaces the earlier one.
 */
package com.taptap.payment.alipaycn

interface AlipayCNResultInternalCallback {
    fun onResult(e: Throwable?)
}

/** Set by AlipayCNPayment; the pay activities report each result through it. */
internal var alipayCNResultCallback: AlipayCNResultInternalCallback? = null
