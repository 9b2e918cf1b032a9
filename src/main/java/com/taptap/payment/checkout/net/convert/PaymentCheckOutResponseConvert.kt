/*
 * Turns the server's methods into page items. For example, method "a" named "Alpha", an entry with
 * an empty method, and "c" without a name give two items labeled "Alpha" and "c".
 */
package com.taptap.payment.checkout.net.convert

import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.checkout.net.entity.PaymentItem

object PaymentCheckOutResponseConvert {
    /** The server's methods in its order; one without a method name is left out, a missing label shows the method. */
    fun convert(bean: CheckoutBean): List<PaymentItem> =
        bean.paymentMethods.filter { it.method.isNotEmpty() }
            .map { PaymentItem(it.method, it.name ?: it.method, it.icon) }
}
