/*
 * Each method receives the dialog that was clicked, so the listener can dismiss it. The dialog
 * does not close itself on these clicks.
 */
package com.taptap.sdk.license.widget

/** What the player picks in a licence dialog. */
interface OnDialogClickListener {
    fun onNoLicense(dialog: TapLicenseAlertDialog)

    fun onDownloadTapTap(dialog: TapLicenseAlertDialog)

    fun onOpenTapTapCN(dialog: TapLicenseAlertDialog)

    fun onOpenTapTapGlobal(dialog: TapLicenseAlertDialog)
}
