// Stand-in for the TapTap sign-in service: signs in at once with a local account, kept in memory until logout.
package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import java.util.UUID

object TapTapLogin {
    @Volatile
    private var account: TapTapAccount? = null

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = account

    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        // Scopes are ignored and no sign-in page opens, unlike the real service.
        val signedIn = account ?: TapTapAccount(
            openId = UUID.randomUUID().toString(),
            unionId = UUID.randomUUID().toString(),
            name = "Local player",
            avatar = ""
        ).also { account = it }
        callback.onSuccess(signedIn)
    }

    @JvmStatic
    fun logout() {
        account = null
    }
}
