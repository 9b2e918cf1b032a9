package com.taptap.payment.checkout.net.bean

/** An order for one product ([item] is its id); [extra] is the game's own id for it. */
data class CreateOrderRequestBean(
    val item: String,
    val extra: String? = null,
)
