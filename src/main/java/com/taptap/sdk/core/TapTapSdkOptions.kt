/*
 * Holds the app's client credentials, region and logging switch, as given to TapTapSdk.init.
 */
package com.taptap.sdk.core

/** region: 0 for mainland China, 1 for the rest of the world. */
class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val region: Int,
) {
    var enableLog: Boolean = false
}
