/*
 * Holds one callback that GenericActivity reports into; the property is only assigned in this
 * file, through setGenericResultCallback, which replaces any earlier one.
 */
package com.taptap.payment.core.payments

/** GenericActivity's result for GenericPayment: null when the payment step finished. */
abstract class GenericResultInternalCallback {
    abstract fun onResult(throwable: Throwable?)
}

internal var genericResultCallback: GenericResultInternalCallback? = null
    private set

internal fun setGenericResultCallback(callback: GenericResultInternalCallback) {
    genericResultCallback = callback
}
