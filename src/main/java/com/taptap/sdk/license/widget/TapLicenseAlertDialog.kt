/*
 * Builds its content view in init from the type and the two titles, and wires the view's clicks to
 * the listener.
 */
package com.taptap.sdk.license.widget

import android.app.Dialog
import android.content.Context
import android.view.Window

/**
 * A licence dialog: a TapLicenseAlertView of one type (see setType), whose clicks go to the
 * listener. The player cannot cancel it: the game waits behind it.
 */
class TapLicenseAlertDialog(
    context: Context,
    type: Int,
    listener: OnDialogClickListener?,
    cnTitle: TapIconTitle? = null,
    globalTitle: TapIconTitle? = null,
) : Dialog(context) {
    init {
        // The no-title feature must be requested before setContentView, or Dialog throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        // Inside apply and the listener object, this refers to the view or the object, so the
        // dialog is captured here first.
        val dialog = this
        setContentView(TapLicenseAlertView(context).apply {
            setType(type)
            setChooseRes(cnTitle, globalTitle)
            setOnAlertClickListener(object : OnAlertViewClickListener {
                override fun onCancel() = dialog.dismiss()

                // With a null listener, these clicks do nothing and the dialog stays open.
                override fun onOpenTapTapCN() { listener?.onOpenTapTapCN(dialog) }

                override fun onOpenTapTapGlobal() { listener?.onOpenTapTapGlobal(dialog) }

                override fun onDownloadTapTap() { listener?.onDownloadTapTap(dialog) }

                override fun onNoLicense() { listener?.onNoLicense(dialog) }
            })
        })
    }
}
