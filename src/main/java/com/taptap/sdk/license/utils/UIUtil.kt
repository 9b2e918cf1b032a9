/*
 * Keeps the last licence dialog shown, so that showing another dismisses it first. The public show
 * functions differ only in the dialog type they pass and in the listener and titles.
 * getTopActivity finds the foreground activity by reflection over the platform's activity records.
 */
package com.taptap.sdk.license.utils

import android.annotation.SuppressLint
import android.app.Activity
import com.taptap.sdk.license.widget.OnDialogClickListener
import com.taptap.sdk.license.widget.TapIconTitle
import com.taptap.sdk.license.widget.TapLicenseAlertDialog

/** The licence dialogs (one shown at a time), and the activity in front. */
object UIUtil {
    private var shownDialog: TapLicenseAlertDialog? = null

    /** The app's resumed activity, from the app's ActivityThread; null when there is none. */
    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    fun getTopActivity(): Activity? = runCatching {
        // Any failure in the reflection, such as a missing method or field, is caught by
        // runCatching and gives null.
        val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
        val records = thread.javaClass.getDeclaredField("mActivities").apply { isAccessible = true }.get(thread) as Map<*, *>
        // The first record that is not paused, and whose activity is neither finishing nor
        // destroyed, wins. With several such records, the map's order decides.
        records.values.firstNotNullOfOrNull { record ->
            val type = record!!.javaClass
            val paused = type.getDeclaredField("paused").apply { isAccessible = true }.getBoolean(record)
            val activity = type.getDeclaredField("activity").apply { isAccessible = true }.get(record) as Activity?
            activity?.takeUnless { paused || it.isFinishing || it.isDestroyed }
        }
    }.getOrNull()

    /** No store client: its button opens the download page. */
    fun showNotInstalledDialog(activity: Activity?, listener: OnDialogClickListener) = show(activity, 1, listener)

    /** Both clients installed and neither granted the licence: the player picks one. */
    fun showLicenseChooserDialog(activity: Activity?, listener: OnDialogClickListener, cnTitle: TapIconTitle, globalTitle: TapIconTitle) =
        show(activity, 0, listener, cnTitle, globalTitle)

    /** While the store client checks the licence. */
    fun showLicenseCheckingDialog(activity: Activity?) = show(activity, 3, null)

    /** The licence was refused: its button opens the store client. */
    fun showNotLicensedDialog(activity: Activity?, listener: OnDialogClickListener) = show(activity, 2, listener)

    private fun show(
        activity: Activity?,
        type: Int,
        listener: OnDialogClickListener?,
        cnTitle: TapIconTitle? = null,
        globalTitle: TapIconTitle? = null,
    ): TapLicenseAlertDialog? {
        // With no usable activity, nothing is shown, the previous dialog stays up, and the caller
        // gets null.
        if (activity == null || activity.isFinishing || activity.isDestroyed) return null
        // A throwing dismiss of the old dialog is ignored, so the new dialog is still shown.
        shownDialog?.let { runCatching { it.dismiss() } }
        return TapLicenseAlertDialog(activity, type, listener, cnTitle, globalTitle).also {
            it.show()
            // Recorded only after show() returns, so a show that throws leaves the previous
            // reference in place.
            shownDialog = it
        }
    }
}
