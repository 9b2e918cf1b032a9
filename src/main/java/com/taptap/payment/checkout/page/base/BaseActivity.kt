/*
 * Base activity that wraps each incoming context with TapLocalizeUtil before attaching it, then
 * inflates the layout given to the constructor.
 */
package com.taptap.payment.checkout.page.base

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil

open class BaseActivity(
    private val layoutId: Int,
) : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val localizeContext = TapLocalizeUtil.wrapperContext(newBase)
        super.attachBaseContext(localizeContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing NO_LAYOUT_ID (-1) skips inflation, so a subclass can set its own content view
        // after super.onCreate.
        if (layoutId != NO_LAYOUT_ID) {
            setContentView(layoutId)
        }
    }

    companion object {

        const val NO_LAYOUT_ID = -1
    }
}
