package com.taptap.payment.core.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The payment core's background work; one failed job does not cancel the others. */
val paymentScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
