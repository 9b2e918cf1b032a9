/*
 * Wraps TapTapLogin for payment code. It reads the current open id, and it signs in and turns the
 * resulting account into a JSON string for a callback that takes a string.
 */
package com.taptap.payment.protocol.utils

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import org.json.JSONObject

/** The payment modules' view of sign-in. */
object TapPaymentLoginUtils {
    /** The signed-in account's open id; empty when signed out. */
    fun getOpenId(): String = TapTapLogin.getCurrentTapAccount()?.openId ?: ""

    /** Signs in; the callback gets the account as JSON ({"openid", "unionid", "name", "avatar"}). */
    fun login(activity: Activity, callback: TapTapCallback<String>) {
        // Only the public_profile scope is requested.
        TapTapLogin.loginWithScopes(activity, arrayOf("public_profile"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) {
                // Built with org.json; a null field is left out, since JSONObject.put with a null
                // value removes the key.
                callback.onSuccess(
                    JSONObject()
                        .put("openid", result.openId)
                        .put("unionid", result.unionId)
                        .put("name", result.name)
                        .put("avatar", result.avatar)
                        .toString()
                )
            }

            // Cancel and failure are passed through unchanged.
            override fun onCancel() = callback.onCancel()

            override fun onFail(exception: TapTapException) = callback.onFail(exception)
        })
    }
}
