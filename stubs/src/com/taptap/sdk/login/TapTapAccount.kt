// Stand-in for the TapTap sign-in service's account.
package com.taptap.sdk.login

data class TapTapAccount(
    val openId: String,
    val unionId: String,
    val name: String,
    val avatar: String
)
