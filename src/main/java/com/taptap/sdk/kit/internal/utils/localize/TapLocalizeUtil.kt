/*
 * wrapperContext hands back the Context it was given, unchanged. getLocalizedString resolves the
 * id through TapTapKit's context, not a caller's.
 */
package com.taptap.sdk.kit.internal.utils.localize

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit

/** Strings follow the device's locale, through the app's resources. */
object TapLocalizeUtil {
    @JvmStatic
    fun wrapperContext(context: Context): Context = context

    @JvmStatic
    fun getLocalizedString(resId: Int): String = TapTapKit.context.getString(resId)
}
