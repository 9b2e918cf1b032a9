/*
 * TapLicenseAlertDialog forwards these clicks to its OnDialogClickListener, except onCancel, which
 * dismisses the dialog.
 */
package com.taptap.sdk.license.widget

/** The clicks of a TapLicenseAlertView. */
interface OnAlertViewClickListener {
    fun onCancel()

    fun onOpenTapTapCN()

    fun onOpenTapTapGlobal()

    fun onDownloadTapTap()

    fun onNoLicense()
}
