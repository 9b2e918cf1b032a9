/*
 * Runs two checks against the package manager for the store client's package. One asks whether it
 * is installed; the other asks whether one of its activities accepts several images.
 */
package com.taptap.sdk.share.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object TapTapShareUtil {
    private const val TAPTAP_PACKAGE = "com.taptap"

    fun checkTapTapInstall(context: Context): Boolean =
        try {
            context.packageManager.getPackageInfo(TAPTAP_PACKAGE, 0)
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching this
            // line means the package is installed.
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /** The installed client takes several images at once. */
    fun checkTapTapSupportShare(context: Context): Boolean {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setPackage(TAPTAP_PACKAGE).setType("image/*")
        return context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
    }
}
