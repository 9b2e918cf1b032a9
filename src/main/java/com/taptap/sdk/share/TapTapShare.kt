/*
 * Starts a share into the com.taptap package. share first requires SDK initialization, tracks a
 * start event under a fresh session id, then runs verifyEnv; a nonzero result opens a fallback URL
 * with ACTION_VIEW and is returned, while 0 sends the builder's text and image URIs as an
 * ACTION_SEND_MULTIPLE intent and returns 0.
 */
package com.taptap.sdk.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.share.internal.ShareTracker
import com.taptap.sdk.share.utils.TapShareServiceManager
import com.taptap.sdk.share.utils.TapTapShareUtil

class TapTapShare(private val builder: TapTapShareBuilder?) {
    /**
     * Gives com.taptap read access to each image URI so it can open the shared streams; a null
     * list grants nothing.
     */
    private fun grantUriPermissions(activity: Activity, imageUris: ArrayList<Uri>?) {
        imageUris?.forEach {
            activity.grantUriPermission(
                "com.taptap",
                it,
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Yields 0 when both checks pass, -1 when the install check fails and -2 when only the support
     * check fails, since the install check runs first.
     */
    private fun verifyEnv(activity: Activity): Int {
        // TapTap is not installed
        if (!TapTapShareUtil.checkTapTapInstall(activity)) {
            return -1
        }

        // Installed TapTap does not support sharing
        if (!TapTapShareUtil.checkTapTapSupportShare(activity)) {
            return -2
        }

        return 0
    }

    fun share(activity: Activity): Int {
        if (!TapSdkChecker.checkInitialize()) {
            return -2
        }

        val sessionId = generateSessionId()
        ShareTracker.trackStart("share", sessionId)

        val verifyResult = verifyEnv(activity)
        if (verifyResult != 0) {
            // A null builder or null failUrl falls back to the service URL; a failed launch is
            // only printed, so the verify code is still returned.
            val targetUrl =
                if (builder?.failUrl != null) {
                    Uri.parse(builder.failUrl)
                } else {
                    Uri.parse(TapShareServiceManager.getUrl())
                }
            val intent =
                Intent(
                    Intent.ACTION_VIEW,
                    targetUrl
                )
            try {
                activity.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return verifyResult
        }

        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.setPackage("com.taptap")
        builder?.apply {
            intent.putExtra(Intent.EXTRA_TEXT, tapParamsString)
            grantUriPermissions(activity, imageUris)
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
        }
        intent.type = "image/*"
        activity.startActivity(intent)
        return verifyResult
    }
}
