/*
 * The rule that enqueueResult asks after each failure. NoneRetry makes every call a single
 * attempt.
 */
package com.taptap.sdk.kit.internal.http.hanlder

/** Whether a failed call is made again. */
abstract class TapHttpRetry {
    abstract fun shouldRetry(attempt: Int, error: Throwable): Boolean

    class NoneRetry : TapHttpRetry() {
        override fun shouldRetry(attempt: Int, error: Throwable): Boolean = false
    }
}
