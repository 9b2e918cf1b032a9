package com.taptap.sdk.kit.internal.extensions

import java.util.UUID

/** A fresh id that ties the start, success and fail reports of one call together. */
fun generateSessionId(): String = UUID.randomUUID().toString()
