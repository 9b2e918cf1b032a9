/*
 * Defines the callback exception, which takes an optional cause, and the runtime exceptions,
 * including the one for calls made before init.
 */
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

open class TapSdkException(message: String? = null) : RuntimeException(message)

class TapSdkNotInitializedException(message: String? = null) : TapSdkException(message)
