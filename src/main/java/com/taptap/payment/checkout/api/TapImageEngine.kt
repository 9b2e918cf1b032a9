/*
 * An image loader that the host app supplies; TapTapCheckOut.open installs it in
 * ImageEngineManager.
 */
package com.taptap.payment.checkout.api

import android.graphics.Bitmap

/** Loads the images that the checkout page shows; the callback gets the bitmap (null when none). */
interface TapImageEngine {
    fun loadImage(url: String, callback: (Bitmap?) -> Unit)
}
