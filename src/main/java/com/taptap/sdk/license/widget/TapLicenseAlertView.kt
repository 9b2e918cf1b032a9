/*
 * Builds a license alert panel that switches between a region chooser, an install/open-TapTap
 * prompt and a checking-license progress area, and forwards taps to one OnAlertViewClickListener.
 * The layout is inflated in init, and each child view is looked up lazily by id on first use and
 * then cached. Callers register a listener and call setType, which shows the matching container
 * and attaches click handling to that mode's buttons. onClick then maps the tapped view, and for
 * the shared install button the stored type, to a listener callback. setChooseRes can replace the
 * region icons and labels after init has filled in localized defaults.
 */
package com.taptap.sdk.license.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.license.R

class TapLicenseAlertView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), View.OnClickListener {

    /**
     * Holds a single listener that each registration replaces; until one is set, taps are ignored
     * because every dispatch uses a safe call.
     */
    private var mAlertClickListener: OnAlertViewClickListener? = null

    private val mDialogRoot: FrameLayout by lazy {
        findViewById(R.id.dialog_root)
    }
    private val mCloseButton: ImageView by lazy {
        findViewById(R.id.dialog_close_button)
    }
    private val mChooseContainer: LinearLayout by lazy {
        findViewById(R.id.dialog_choose_container)
    }
    private val mOpenTapCNButton: LinearLayout by lazy {
        findViewById(R.id.dialog_open_cn_button)
    }
    private val mOpenTapGlobalButton: LinearLayout by lazy {
        findViewById(R.id.dialog_open_global_button)
    }
    private val mChooseCnIcon: ImageView by lazy {
        findViewById(R.id.dialog_choose_cn_iv)
    }
    private val mChooseCnTitle: TextView by lazy {
        findViewById(R.id.dialog_choose_cn_tv)
    }
    private val mChooseGlobalIcon: ImageView by lazy {
        findViewById(R.id.dialog_choose_global_iv)
    }
    private val mChooseGlobalTitle: TextView by lazy {
        findViewById(R.id.dialog_choose_global_tv)
    }
    private val mInstallContainer: LinearLayout by lazy {
        findViewById(R.id.dialog_install_container)
    }
    private val mInstallMessage: TextView by lazy {
        findViewById(R.id.dialog_install_message)
    }
    private val mInstallButton: TextView by lazy {
        findViewById(R.id.dialog_install_button)
    }
    private val mChooseDialogTitle: TextView by lazy {
        findViewById(R.id.license_dialog_choose_title_tv)
    }
    private val mCheckLicenseTitle: TextView by lazy {
        findViewById(R.id.dialog_check_license_tv)
    }

    private val mLoadingContainer: LinearLayout by lazy {
        findViewById(R.id.dialog_loading_container)
    }

    /**
     * Starts at -1, which matches no branch in setType or onClick, so the install button does
     * nothing until setType stores 1 or 2.
     */
    private var mType: Int = -1

    init {
        // Must run before the lazy views below are touched, since their findViewById lookups only
        // find children once this layout is attached to the view.
        View.inflate(context, R.layout.layout_dialog, this)
        mChooseDialogTitle.text = TapLocalizeUtil.getLocalizedString(R.string.license_dialog_choose_title)
        mChooseCnTitle.text = TapLocalizeUtil.getLocalizedString(R.string.license_dialog_choose_tap_cn)
        mChooseGlobalTitle.text = TapLocalizeUtil.getLocalizedString(R.string.license_dialog_choose_tap_global)
        mCheckLicenseTitle.text = TapLocalizeUtil.getLocalizedString(R.string.license_checking_license)
    }

    /**
     * Views are compared against the cached children, so only the buttons this class looked up can
     * trigger a callback.
     */
    override fun onClick(v: View) {
        if (v == mCloseButton) {
            mAlertClickListener?.onCancel()
        } else if (v == mOpenTapCNButton) {
            mAlertClickListener?.onOpenTapTapCN()
        } else if (v == mOpenTapGlobalButton) {
            mAlertClickListener?.onOpenTapTapGlobal()
        } else if (v == mInstallButton) {
            // One install button serves two modes: with type 1 it reports a download request, with
            // type 2 a missing license, and any other type drops the tap.
            when (mType) {
                1 -> mAlertClickListener?.onDownloadTapTap()
                2 -> mAlertClickListener?.onNoLicense()
            }
        }
    }

    /**
     * A null argument leaves that side untouched. A label that is null or empty keeps the
     * localized text set in init, while the icon is always replaced by the given drawable.
     */
    fun setChooseRes(cnTitle: TapIconTitle?, globalTitle: TapIconTitle?) {
        cnTitle?.let {
            mChooseCnIcon.setImageDrawable(it.drawable)
            it.label?.let { label ->
                if (label.isNotEmpty()) {
                    mChooseCnTitle.text = label
                }
            }
        }
        globalTitle?.let {
            mChooseGlobalIcon.setImageDrawable(it.drawable)
            it.label?.let { label ->
                if (label.isNotEmpty()) {
                    mChooseGlobalTitle.text = label
                }
            }
        }
    }

    fun setOnAlertClickListener(listener: OnAlertViewClickListener) {
        this.mAlertClickListener = listener
    }

    /**
     * 0: choose region, 1: install TapTap, 2: no license, 3: checking license.
     */
    fun setType(type: Int) {
        // Each check is a separate if on the stored value, so a type outside 0 to 3 only updates
        // mType and hides the close button. Only type 0 changes the background, and type 3
        // attaches no click handlers.
        this.mType = type
        if (mType == 0) {
            mDialogRoot.setBackgroundResource(R.drawable.bg_dialog_open)
            mChooseContainer.visibility = View.VISIBLE
            mInstallContainer.visibility = View.GONE
            mLoadingContainer.visibility = View.GONE
            // Listeners are attached per mode, so the region buttons only respond once type 0 has
            // been set.
            mOpenTapCNButton.setOnClickListener(this)
            mOpenTapGlobalButton.setOnClickListener(this)
        }
        if (mType == 1) {
            mChooseContainer.visibility = View.GONE
            mInstallContainer.visibility = View.VISIBLE
            mLoadingContainer.visibility = View.GONE
            mInstallMessage.text = TapLocalizeUtil.getLocalizedString(R.string.license_alert_download_taptap)
            mInstallButton.text = TapLocalizeUtil.getLocalizedString(R.string.license_download_taptap)
            mInstallButton.setOnClickListener(this)
        }
        if (mType == 2) {
            mChooseContainer.visibility = View.GONE
            mInstallContainer.visibility = View.VISIBLE
            mLoadingContainer.visibility = View.GONE
            mInstallMessage.text = TapLocalizeUtil.getLocalizedString(R.string.license_alert_license_no)
            mInstallButton.text = TapLocalizeUtil.getLocalizedString(R.string.license_open_taptap)
            mInstallButton.setOnClickListener(this)
        }
        if (mType == 3) {
            mChooseContainer.visibility = View.GONE
            mInstallContainer.visibility = View.GONE
            mLoadingContainer.visibility = View.VISIBLE
        }
        // Runs for every type, so the close button ends up hidden after any setType call.
        mCloseButton.visibility = View.GONE
    }

}
