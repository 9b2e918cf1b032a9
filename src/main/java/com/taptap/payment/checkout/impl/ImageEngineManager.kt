/*
 * Supplies the image engine for checkout, falling back to a default that only logs an error until
 * an engine is set, or again after destroy clears it.
 */
package com.taptap.payment.checkout.impl

import android.graphics.Bitmap
import com.taptap.payment.checkout.api.TapImageEngine
import com.taptap.sdk.kit.internal.TapLogger

internal object ImageEngineManager {

    private var engine : TapImageEngine? = null

    var imageEngine : TapImageEngine
    get() = engine ?: DefaultImageEngine()
    set(value) { engine = value }

    fun destroy() {
        engine = null
    }

    internal class DefaultImageEngine : TapImageEngine {

        /**
         * The callback is never called, so a caller waiting for a Bitmap gets no result.
         */
        override fun loadImage(url: String, callback: (Bitmap?) -> Unit) {
            TapLogger.loge("ImageEngineManager", "DefaultImageEngine is not working, please set your own image engine")
        }

    }

}
