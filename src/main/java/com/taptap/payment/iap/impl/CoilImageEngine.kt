/*
 * Loads an image from a URL through Coil's shared image loader, which is built on the TapTapKit
 * context, and hands the result to the caller as a Bitmap. The request is enqueued, so the
 * callback runs after loadImage has returned.
 */
package com.taptap.payment.iap.impl

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.Bitmap
import com.taptap.payment.checkout.api.TapImageEngine
import com.taptap.sdk.kit.internal.TapTapKit
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target as ImageTarget

// 这个类是基于 Coil 的 Android图片引擎
class CoilImageEngine(private val allowHardware: Boolean = true) : TapImageEngine {
    override fun loadImage(url: String, callback: (Bitmap?) -> Unit) {
        Coil
            .imageLoader(TapTapKit.context)
            .enqueue( // 执行图片加载
                ImageRequest.Builder(TapTapKit.context) // 创建加载请求
                    .data(url)
                    .allowHardware(allowHardware)
                    .target(object : ImageTarget {
                        // A failed load reaches the callback as null; start is not reported.
                        override fun onError(error: Drawable?) {
                            callback(null)
                        }

                        override fun onStart(placeholder: Drawable?) {

                        }

                        override fun onSuccess(result: Drawable) {
                            // Any drawable that is not a BitmapDrawable reaches the callback as
                            // null, the same as a failed load.
                            callback(((result as? BitmapDrawable)?.bitmap))
                        }
                    })
                    .build()
            )
    }
}
