/*
 * Supplies one fixed page address for the share module.
 */
package com.taptap.sdk.share.utils

object TapShareServiceManager {
    /** The store client's download page, opened when sharing can't go ahead. */
    fun getUrl(): String = "https://www.taptap.com/mobile"
}
