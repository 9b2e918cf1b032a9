/*
 * Runs one HTTP request through OkHttp from a coroutine, turns the body into a Result with the
 * parser, and runs the request again while the retry rule allows. execute suspends until OkHttp's
 * callback answers. Cancelling the coroutine cancels the OkHttp call. Any exception other than
 * cancellation, whether from the network or the parser, becomes a failed Result that the retry
 * rule then sees.
 */
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** One request with its parser and retry rule. */
class TapHttpCall<T>(
    private val param: AbsTapHttpParam<*>,
    private val parser: TapHttpParser<T>,
    private val retry: TapHttpRetry,
) {
    /** Sends the request (again while [retry] says so); failures come back in the Result. */
    suspend fun enqueueResult(): Result<T> {
        // Counts failed attempts. The first failure asks shouldRetry with 1, and a failure of the
        // first retry asks with 2.
        var attempt = 0
        while (true) {
            val result = try {
                parser.parse(execute())
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled caller stops, instead of having its
                // cancellation counted and retried as a failure.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            val error = result.exceptionOrNull() ?: return result
            if (!retry.shouldRetry(++attempt, error)) return result
        }
    }

    private suspend fun execute(): String = suspendCancellableCoroutine { cont ->
        val call = param.http.client.newCall(param.http.newRequest(param))
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response even when reading the body throws. A missing body
                    // reaches the parser as an empty string.
                    cont.resume(response.use { it.body?.string().orEmpty() })
                } catch (e: IOException) {
                    cont.resumeWithException(e)
                }
            }
        })
    }
}
