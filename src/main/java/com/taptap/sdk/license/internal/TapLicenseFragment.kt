/*
 * Runs license checks and DLC query and purchase flows for the host activity from a headless
 * fragment, using whichever of the two billing services (cnIabService, globalIabService) is
 * installed. A license check connects to a service and asks it for the license. If the answer is
 * negative, the fragment opens the service's app and shows a checking dialog. It then re-checks
 * when a purchase-update broadcast arrives or the host activity resumes, and finally falls back to
 * launching an external license activity for a result. onActivityResult tells license results from
 * DLC results by random request codes. Shared flags (isCheckingLicense, isCheckingDLC,
 * activityResultStatus) stop these paths from running the same check twice. When
 * TapLicenseInternal reports a final license or DLC result back through the callback interfaces,
 * the fragment removes itself.
 */
package com.taptap.sdk.license.internal

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Fragment
import android.app.FragmentManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.loge
import com.taptap.sdk.kit.internal.logi
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleCallbacks
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicenseCallback
import com.taptap.sdk.license.billingservice.AbsIabService
import com.taptap.sdk.license.billingservice.CNIabService
import com.taptap.sdk.license.billingservice.GlobalIabService
import com.taptap.sdk.license.extensions.runAsync
import com.taptap.sdk.license.extensions.runOnMain
import com.taptap.sdk.license.utils.LicenseSettings
import com.taptap.sdk.license.utils.UIUtil
import com.taptap.sdk.license.widget.OnDialogClickListener
import com.taptap.sdk.license.widget.TapIconTitle
import com.taptap.sdk.license.widget.TapLicenseAlertDialog
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.serialization.serializer
import org.json.JSONObject

/**
 * Implements both callback interfaces so TapLicenseInternal can report final results here, and
 * each of them ends in removeSelf.
 */
class TapLicenseFragment : Fragment(), TapTapLicenseCallback, TapTapDLCCallback {

    /**
     * Lazy because the fragment's activity is null until it is attached, so the services are built
     * on first use with the host activity.
     */
    private val cnIabService: CNIabService by lazy { CNIabService(activity) }
    private val globalIabService: GlobalIabService by lazy { GlobalIabService(activity) }
    /**
     * Registered on the host activity by showLicenseCheckingDialog, so that a purchase-update
     * broadcast from the billing app triggers a silent re-check.
     */
    private val receiverFilter: IntentFilter by lazy { IntentFilter("com.taptap.vending.billing.PURCHASES_UPDATED") }

    /**
     * Shared by the not-installed, not-licensed and chooser dialogs that UIUtil shows.
     */
    private val dialogClickListener = object : OnDialogClickListener {
        // Reopens the app of the service checked last and registers the receiver (through
        // showLicenseCheckingDialog), so the user's return or a broadcast leads to a re-check.
        override fun onNoLicense(dialog: TapLicenseAlertDialog) {
            dialog.dismiss()
            showLicenseCheckingDialog()
            if (isCheckingCNLicense) cnIabService.openTapTap()
            else globalIabService.openTapTap()
        }

        override fun onDownloadTapTap(dialog: TapLicenseAlertDialog) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse("https://www.taptap.com/mobile")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Throws if the fragment has been detached by the time the button is pressed.
            activity!!.startActivity(intent)
        }

        // A non-silent check: if the chosen region is unlicensed, checkLicenseInternal itself
        // opens that app and shows the checking dialog.
        override fun onOpenTapTapCN(dialog: TapLicenseAlertDialog) {
            dialog.dismiss()
            checkLicenseInternal(cnIabService)
        }

        override fun onOpenTapTapGlobal(dialog: TapLicenseAlertDialog) {
            dialog.dismiss()
            checkLicenseInternal(globalIabService)
        }
    }
    /**
     * Written by checkLicenseInternal for every service it checks, so the receiver, resume,
     * intent-building and package-resolving paths all follow the service used last.
     */
    internal var isCheckingCNLicense = false
        private set

    /**
     * Guards the receiver and resume paths so that only one background re-check starts at a time.
     */
    private var isCheckingLicense = false
    private var isCheckingDLC = false
    private var licenseCheckingDialog: TapLicenseAlertDialog? = null
    private var activityResultStatus = 0//0:default, 1: checking license, 2: checked license
    private var hasReceiverRegistered = false

    /**
     * Handles purchase-update broadcasts with a silent re-check of the last service, clearing the
     * guard flag in both callback branches before reporting through notifyLicenseResult.
     */
    private val licenseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (isCheckingLicense) return
            isCheckingLicense = true
            runAsync {
                when (isCheckingCNLicense) {
                    true -> checkLicenseInternal(cnIabService, true, object : TapTapCallback<Boolean> {
                        override fun onSuccess(data: Boolean) {
                            isCheckingLicense = false
                            notifyLicenseResult(data, false)
                        }

                        override fun onFail(exception: TapTapException) {
                            isCheckingLicense = false
                            notifyLicenseResult(false, false)
                        }

                    })
                    else -> checkLicenseInternal(globalIabService, true, object : TapTapCallback<Boolean> {
                        override fun onSuccess(data: Boolean) {
                            isCheckingLicense = false
                            notifyLicenseResult(data, false)
                        }

                        override fun onFail(exception: TapTapException) {
                            isCheckingLicense = false
                            notifyLicenseResult(false, false)
                        }
                    })
                }

            }
        }
    }
    /**
     * Re-checks silently when the host activity comes back to the foreground, typically after the
     * user has left for the billing app.
     */
    private val activityLifecycleCallback = object : TapActivityLifecycleCallbacks {

        override fun onActivityResumed(activity: Activity) {
            // Resumes of any activity other than the one TapLicenseInternal tracks are ignored.
            if (activity !== TapLicenseInternal.getCurrentActivity()) return
            // Status 1 means the external license activity is still pending, and its result
            // arrives through onActivityResult instead.
            if (activityResultStatus == 1) return
            if (isCheckingLicense || isCheckingDLC) return
            // The resume that follows an activity result already handled by
            // onCheckLicenseActivityResult is consumed once, and the status is reset so the next
            // resume checks again.
            if (activityResultStatus == 2) {//avoid check twice. when activity result checked
                activityResultStatus = 0
                return
            }
            isCheckingLicense = true
            // The guard is cleared when checkLicenseInternal returns rather than in its callbacks,
            // so it covers only the part of the check that runs synchronously.
            runAsync {
                val iabService = if (isCheckingCNLicense) cnIabService else globalIabService
                if (iabService.hasInstalled) {
                    checkLicenseInternal(iabService, true, object : TapTapCallback<Boolean> {
                        override fun onSuccess(data: Boolean) {
                            notifyLicenseResult(data, false)
                        }

                        override fun onFail(exception: TapTapException) {
                            notifyLicenseResult(false, false)
                        }
                    })
                }
                isCheckingLicense = false
            }
        }

        // Once a license has been granted, destroying the host activity releases the services, the
        // callbacks and the receiver; finishLicenseCheck ignores any other activity.
        override fun onActivityDestroyed(activity: Activity) {
            if (hasLicensed.get()) {
                finishLicenseCheck(activity)
            }
        }

    }
    /**
     * Set by notifyLicenseResult and read when an activity is destroyed.
     */
    private val hasLicensed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Stays at -1 until checkLicenseWithIntent picks a random code in 0..999.
     */
    private var licenseRandomRequestCode: Int = -1
    /**
     * Links the trackStart of checkLicense to its later trackSuccess or trackFail events; a new
     * session id replaces it on every checkLicense call.
     */
    internal var currentLicenseSessionId: String = ""
    /**
     * Holds the SKUs of the latest queryDLC, which are the only ones getCurrentSkuList reports.
     */
    private val dlcSkuList = mutableListOf<String>()
    internal var dlcRandomRequestCode: Int = -1
    internal var currentDlcCmd: Int = -1
    private var purchasingSkuId: String = ""
    private var currentPurchaseSessionId: String = ""

    companion object {
        private const val TAG = "LICENSE_FRAGMENT_TAG"

        /**
         * Returns the fragment already added under TAG, if any, so repeated launches share one
         * instance and its state. On API 24+, commitNow attaches it synchronously, so activity is
         * non-null on return; on older APIs the add is only scheduled.
         */
        fun launch(activity: Activity): TapLicenseFragment {
            val fm = activity.fragmentManager
            val existing = fm.findFragmentByTag(TAG) as? TapLicenseFragment
            if (existing != null) return existing
            val fragment = TapLicenseFragment()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss()
            else fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss()
            return fragment
        }
    }

    /**
     * @param tapLicense 为 true 时必须通过 TapTap 校验版权，为 false 时可直接使用本地已记录的校验结果
     */
    fun checkLicense(tapLicense: Boolean) {
        // A fresh session id is stored for every call, and all checkLicense tracking events below
        // use it.
        val sessionId = generateSessionId()
        currentLicenseSessionId = sessionId
        LicenseTracker.trackStart("checkLicense", sessionId, mapOf("license_type" to if (tapLicense) "tap_license" else "local_license"))
        // The callbacks are registered before any early return, so resumes are watched even when
        // only the not-installed dialog is shown.
        TapLicenseInternal.registerLicenseCallback(this)
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(activityLifecycleCallback)
        if (!cnIabService.hasInstalled && !globalIabService.hasInstalled) {
            UIUtil.showNotInstalledDialog(activity, dialogClickListener)
            return
        }
        // With tapLicense false, a result already saved in LicenseSettings settles the check
        // without contacting any service.
        if (!tapLicense && LicenseSettings.licensed) {
            TapLicenseInternal.notifyLicenseSuccess("settings licensed")
            LicenseTracker.trackSuccess("checkLicense", currentLicenseSessionId, mapOf("license_type" to "local_license"))
            return
        }
        // With both services installed, each is tried silently and the chooser is shown only if
        // neither grants; with one installed, a non-silent check is run on it.
        if (cnIabService.hasInstalled && globalIabService.hasInstalled) checkLicenseBothRegion()
        else when {
            cnIabService.hasInstalled -> runAsync { checkLicenseInternal(cnIabService) }
            globalIabService.hasInstalled -> runAsync { checkLicenseInternal(globalIabService) }
        }
    }

    /**
     * Connects to the given service and asks it for the license. The raw result goes first to the
     * optional callback, and then the method acts on it: an unlicensed, non-silent check opens the
     * app and shows the checking dialog on the main thread, while a licensed one is tracked, torn
     * down and reported as success. Services that are not installed are skipped without calling
     * back.
     */
    internal fun checkLicenseInternal(
        absIabService: AbsIabService,
        silence: Boolean = false,
        callback: TapTapCallback<Boolean>? = null
    ) {
        if (!absIabService.hasInstalled) return
        logi("TapLicense", "start checkLicenseInternal: service=$absIabService, silence=$silence")
        // Set before connecting so that later resume, receiver and intent paths target this same
        // service.
        isCheckingCNLicense = absIabService is CNIabService
        var licensed = false
        // Catches exceptions thrown while connect runs, including any from callbacks invoked
        // synchronously within it, and reports them to the callback as a TapTapException.
        runCatching {
            absIabService.connect(object : TapTapCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    absIabService.checkLicense(object : TapTapCallback<Boolean> {
                        override fun onSuccess(data: Boolean) {
                            licensed = data
                            callback?.onSuccess(data)
                            logi(
                                "TapLicense",
                                "checkLicenseInternal result: success=$data, service=$absIabService, licensed=$licensed"
                            )
                            // Silent callers (the receiver, resume and both-region paths) decide
                            // for themselves what to show when the result is negative.
                            if (!licensed && !silence) runOnMain {
                                absIabService.openTapTap()
                                showLicenseCheckingDialog()
                            } else if (licensed) {
                                LicenseTracker.trackSuccess("checkLicense", currentLicenseSessionId, mapOf("license_type" to "tap_license"))
                                // Teardown comes before notifyLicenseSuccess, whose callback path
                                // ends in removeSelf.
                                finishLicenseCheck(activity)
                                TapLicenseInternal.notifyLicenseSuccess("licensed")
                                absIabService.destroy()
                            }
                        }

                        override fun onFail(exception: TapTapException) {
                            callback?.onFail(exception)
                            LicenseTracker.trackFail("checkLicense", currentLicenseSessionId, mapOf("license_type" to "tap_license"), -1, exception.message)
                        }
                    })
                }

                override fun onFail(exception: TapTapException) {
                }
            })
        }.onFailure {
            callback?.onFail(TapTapException("checkLicenseInternal failed: cause=${it.message}"))
            loge("TapLicense", "checkLicenseInternal failed: cause=${it.message}", it)
            LicenseTracker.trackFail("checkLicense", currentLicenseSessionId, mapOf("license_type" to "tap_license"), -1, it.message)
        }
    }

    /**
     * Checks CN first and global second, both silently. For example, if CN answers false and
     * global answers true, the global check reports the success itself and no chooser appears.
     * After this runs, isCheckingCNLicense is false whenever global was tried.
     */
    private fun checkLicenseBothRegion() {
        runAsync {
            checkLicenseInternal(cnIabService, true, object : TapTapCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    if (!data) {
                        checkLicenseInternal(globalIabService, true, object : TapTapCallback<Boolean> {
                            override fun onSuccess(data: Boolean) {
                                if (!data) {
                                    showLicenseChooserDialog()
                                }
                            }

                            override fun onFail(exception: TapTapException) {
                                showLicenseChooserDialog()
                            }

                        })
                    }
                }

                override fun onFail(exception: TapTapException) {
                    checkLicenseInternal(globalIabService, true, object : TapTapCallback<Boolean> {
                        override fun onSuccess(data: Boolean) {
                            if (!data) {
                                showLicenseChooserDialog()
                            }
                        }

                        override fun onFail(exception: TapTapException) {
                            showLicenseChooserDialog()
                        }
                    })
                }
            })
        }
    }

    private fun checkLicenseWithIntent(intent: Intent) {
        // Status 1 makes onActivityResumed skip re-checks while the external activity is in front.
        activityResultStatus = 1
        // The code is in 0..999, and onActivityResult compares it with dlcRandomRequestCode to
        // route the result.
        licenseRandomRequestCode = Random.nextInt(1000)
        runCatching {
            startActivityForResult(intent, licenseRandomRequestCode)
        }.onFailure {
            it.printStackTrace()
            // If the launch throws, the status goes back to 0 so that later resumes can re-check.
            activityResultStatus = 0
        }
    }

    private fun notifyQueryDLCResult(resultCode: Int, skuList: HashMap<String, Int>?) {
        // Clearing the flag lets resume-triggered license checks run again.
        isCheckingDLC = false
        TapLicenseInternal.notifyQueryDLCResult(resultCode, skuList)
    }

    internal fun notifyPurchaseDLCResult(skuId: String, resultCode: Int) {
        isCheckingDLC = false
        TapLicenseInternal.notifyPurchaseDLCResult(skuId, resultCode)
        // Only resultCode 1 is tracked as a successful purchase; 0 and -1 are tracked as failures.
        if (resultCode == 1) {
            LicenseTracker.trackSuccess("purchaseDLC", currentPurchaseSessionId, mapOf("sku_id" to skuId))
        } else {
            LicenseTracker.trackFail("purchaseDLC", currentPurchaseSessionId, mapOf("sku_id" to skuId), -1, "purchase dlc failed")
        }
    }

    // currentDlcCmd: 0 = query, 1 = order
    private fun onDlcActivityResult(resultCode: Int, data: Intent?) {
        // Only RESULT_OK with RESPONSE_CODE 0 counts as success; a missing intent gives a null
        // code and takes the failure branch. For example, with an order for "a" that the rebuilt
        // inventory now lists, the result is ("a", 1).
        if (resultCode == Activity.RESULT_OK) {
            val responseCode = data?.getIntExtra("RESPONSE_CODE", 6)
            val purchaseData = data?.getStringExtra("INAPP_PURCHASE_DATA")
            // Purchase data is saved whenever present, even when the response code reports
            // failure.
            purchaseData?.run { LicenseSettings.savePurchaseData(this) }
            if (responseCode == 0/*BillingResponseCode.OK*/) {
                initInventory(purchaseData)
                when (currentDlcCmd) {
                    0 -> notifyQueryDLCResult(0/*success*/, getCurrentSkuList())
                    1 -> notifyPurchaseDLCResult(
                        purchasingSkuId,
                        if (TapLicenseInternal.getDLCInventory().hasPurchased(purchasingSkuId)) 1 else 0
                    )
                }
            } else when (currentDlcCmd) {
                0 -> notifyQueryDLCResult(2, null)
                1 -> notifyPurchaseDLCResult(purchasingSkuId, -1)
            }
        } else when (currentDlcCmd) {
            0 -> notifyQueryDLCResult(2, null)
            1 -> notifyPurchaseDLCResult(purchasingSkuId, -1)
        }
    }

    /**
     * Builds one entry per queried SKU: for ["a","b"] with only "a" purchased, the result is {a=1,
     * b=0}. The map is empty after purchaseDLC has cleared the list.
     */
    private fun getCurrentSkuList(): HashMap<String, Int> = HashMap<String, Int>().also { map ->
        dlcSkuList.forEach {
            map[it] = if (TapLicenseInternal.getDLCInventory().hasPurchased(it)) 1 else 0
        }
    }

    /**
     * Null or empty data leaves the inventory untouched. A JSON object without a non-empty "list"
     * clears the inventory and adds nothing.
     */
    private fun initInventory(data: String?) {
        if (data.isNullOrEmpty()) return
        runCatching {
            // Malformed JSON throws here, before clear, so the previous inventory survives.
            var jsonArray = JSONObject(data).optJSONArray("list")
            TapLicenseInternal.getDLCInventory().clear()
            if (jsonArray != null && jsonArray.length() <= 0) jsonArray = null
            jsonArray?.run {
                var purchase: PurchaseInfo?
                repeat(length()) {
                    // A non-object element becomes the text "null", which the nullable serializer
                    // decodes as null.
                    val jsonObject = optJSONObject(it).toString()
                    purchase = if (jsonObject.isNullOrEmpty()) null
                    else try {
                        val json = TapJson.json
                        // An element that fails to decode is logged and added as null.
                        json.decodeFromString(json.serializersModule.serializer<PurchaseInfo?>(), jsonObject)
                    } catch (e: Exception) {
                        loge(tag = "TapJson", throwable = e)
                        null
                    }
                    TapLicenseInternal.getDLCInventory().addPurchaseInfo(purchase)
                }
            }
        }.onFailure { it.printStackTrace() }
    }

    /**
     * Acts only for the activity TapLicenseInternal tracks. It unregisters the callbacks, destroys
     * both services and unregisters the receiver once; removing the fragment is left to
     * onLicenseSuccess.
     */
    internal fun finishLicenseCheck(activity: Activity?) {
        if (activity == null) return
        if (activity === TapLicenseInternal.getCurrentActivity()) {
            TapLicenseInternal.unregisterLicenseCallback(this)
            TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(activityLifecycleCallback)
            cnIabService.destroy()
            globalIabService.destroy()
            if (hasReceiverRegistered) {
                // Unregistering is wrapped because the activity may already have dropped the
                // receiver.
                runCatching { activity.unregisterReceiver(licenseReceiver) }.onFailure { it.printStackTrace() }
                hasReceiverRegistered = false
            }
        }
    }

    /**
     * Builds the intent for the external license activity, targeting the package of the service
     * checked last. When global was checked last but is not installed, the intent is returned
     * without a package and may resolve to any matching activity.
     */
    private fun getLicenseCheckIntent(): Intent {
        val intent = Intent()
        intent.action = "com.play.taptap.billing.CheckLicenseAct"
        intent.putExtra("apiVersion", 3)
        intent.putExtra("packageName", activity?.packageName)
        intent.putExtra("wakeUp", 0)
        intent.putExtra("testMode", if (TapLicenseInternal.isTestEnvironment()) "1" else "0")
        val packageName = when (isCheckingCNLicense) {
            true -> cnIabService.packageName
            else -> if (!globalIabService.hasInstalled) return intent else globalIabService.packageName
        }
        intent.setPackage(packageName)
        return intent
    }

    private fun removeSelf() = runOnMain {
        // If there is neither the fragment's manager nor the activity's, the fragment is not
        // removed.
        val manager: FragmentManager = fragmentManager ?: activity?.fragmentManager ?: return@runOnMain
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            manager.beginTransaction().remove(this).commitNowAllowingStateLoss()
        else manager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    /**
     * Labels each chooser option with its service's icon and label, and runs on the main thread
     * because it is reached from background callbacks.
     */
    internal fun showLicenseChooserDialog() = runOnMain {
        val cnTitle = TapIconTitle(cnIabService.drawable, cnIabService.label)
        val globalTitle = TapIconTitle(globalIabService.drawable, globalIabService.label)
        UIUtil.showLicenseChooserDialog(activity, dialogClickListener, cnTitle, globalTitle)
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    internal fun showLicenseCheckingDialog() {
        licenseCheckingDialog = UIUtil.showLicenseCheckingDialog(activity)

        if (!hasReceiverRegistered) {
            when {
                // API 33 requires an export flag, and the receiver is exported because the update
                // broadcast comes from another app.
                Build.VERSION.SDK_INT >= 33 -> activity?.registerReceiver(
                    licenseReceiver,
                    receiverFilter,
                    Context.RECEIVER_EXPORTED
                )
                else -> activity?.registerReceiver(licenseReceiver, receiverFilter)
            }
            hasReceiverRegistered = true
        }
    }

    private fun hideLicenseCheckingDialog() {
        licenseCheckingDialog?.dismiss()
        licenseCheckingDialog = null
    }

    /**
     * fromServer is true only for the external activity's result; results from service checks were
     * already tracked and reported by checkLicenseInternal. A success dismisses the dialog, brings
     * the game forward and tears down. A failure launches the license intent if an activity
     * resolves it, and otherwise shows the not-licensed dialog.
     */
    internal fun notifyLicenseResult(success: Boolean, fromServer: Boolean) {
        activityResultStatus = 0
        hasLicensed.set(success)
        if (success) {
            if (fromServer) {
                LicenseTracker.trackSuccess("checkLicense", currentLicenseSessionId, mapOf("license_type" to "tap_license"))
                TapLicenseInternal.notifyLicenseSuccess("license success")
            }
            runOnMain {
                hideLicenseCheckingDialog()
                moveGameToFront()
                finishLicenseCheck(activity)
            }
        } else runOnMain {
            val intent = getLicenseCheckIntent()
            val resolveInfoList = activity?.packageManager?.queryIntentActivities(intent, 0)
            if (resolveInfoList.isNullOrEmpty())
                UIUtil.showNotLicensedDialog(activity, dialogClickListener)
            else checkLicenseWithIntent(intent)
        }
    }

    /**
     * Brings the host's task back to the front after the user has been sent to the billing app.
     */
    private fun moveGameToFront() {
        val current = activity ?: return
        val taskId = current.taskId
        val activityManager = current.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME)
    }

    private fun onCheckLicenseActivityResult(resultCode: Int, data: Intent?) {
        // Status 2 makes the resume that follows this result skip its re-check.
        activityResultStatus = 2
        hideLicenseCheckingDialog()
        // A non-OK result maps to -1 and a missing intent to null, so either one counts as
        // failure.
        val responseCode = if (resultCode == Activity.RESULT_OK) data?.getIntExtra("RESPONSE_CODE", 6) else -1
        val success = responseCode == 0
        if (success) {
            when {
                // The first success saves licensedDate; a later success saves licenseAfterFiveDays
                // once; successes after that save nothing.
                LicenseSettings.licensedDate == 0L -> LicenseSettings.saveLicensedDate()
                LicenseSettings.licenseAfterFiveDays == 0L -> LicenseSettings.saveLicenseAfterFiveDays()
            }
            notifyLicenseResult(true, true)
        } else UIUtil.showNotLicensedDialog(activity, dialogClickListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both codes start at -1, and a code that matches neither is ignored; if the two are
        // equal, the license branch runs.
        when (requestCode) {
            licenseRandomRequestCode -> onCheckLicenseActivityResult(resultCode, data)
            dlcRandomRequestCode -> onDlcActivityResult(resultCode, data)
        }
    }

    /**
     * Reached through TapLicenseInternal after the registration in checkLicense.
     */
    override fun onLicenseSuccess() {
        removeSelf()
    }

    override fun onQueryResult(resultCode: Int, skuList: HashMap<String, Int>?) {
        removeSelf()
        TapLicenseInternal.unregisterDLCCallback(this)
    }

    override fun onPurchaseResult(skuId: String, resultCode: Int) {
        removeSelf()
        TapLicenseInternal.unregisterDLCCallback(this)
    }

    /**
     * Synchronized with purchaseDLC because both write the shared DLC state. The DLC callback is
     * registered before the launch so the result can reach onQueryResult. When no billing package
     * resolves, the not-installed dialog is shown instead.
     */
    @SuppressLint("QueryPermissionsNeeded")
    @Synchronized
    public fun queryDLC(skuList: List<String>) {
        isCheckingDLC = true
        TapLicenseInternal.registerDLCCallback(this)
        dlcSkuList.clear()
        dlcSkuList.addAll(skuList)
        runOnMain {
            var startSuccess = false
            val intent = Intent()
            intent.action = "com.play.taptap.billing.InAppBillingAct"
            intent.putExtra("cmd", "query")
            intent.putExtra("pkg", activity.packageName)
            intent.putExtra("testMode", if (TapLicenseInternal.isTestEnvironment()) "1" else "0")
            runCatching {
                val billingPackage = resolveBillingPackage(intent)
                if (billingPackage != null) {
                    intent.setPackage(billingPackage)
                    // Set before the launch, so a failure inside startActivityForResult does not
                    // show the dialog.
                    startSuccess = true
                    dlcRandomRequestCode = Random.nextInt(1000)
                    currentDlcCmd = 0
                    startActivityForResult(intent, dlcRandomRequestCode)
                }
            }.onFailure { it.printStackTrace() }
            if (!startSuccess) UIUtil.showNotInstalledDialog(activity, dialogClickListener)
        }
    }

    /**
     * Needs SKU details already in the inventory, normally from an earlier queryDLC; without them,
     * or without a resolvable billing package, -1 is reported at once. purchasingSkuId is what
     * onDlcActivityResult checks once the order returns.
     */
    @Synchronized
    fun purchaseDLC(skuId: String) {
        isCheckingDLC = true
        // Clearing the list makes any later getCurrentSkuList return an empty map until the next
        // query.
        dlcSkuList.clear()
        this.purchasingSkuId = skuId
        val sessionId = generateSessionId()
        currentPurchaseSessionId = sessionId
        LicenseTracker.trackStart("purchaseDLC", sessionId, mapOf("sku_id" to skuId))
        runOnMain {
            runCatching {
                if (!TapLicenseInternal.getDLCInventory().hasDetails(skuId)) {
                    notifyPurchaseDLCResult(skuId, -1)
                    return@runOnMain
                }
                val skuDetails = TapLicenseInternal.getDLCInventory().getPurchaseInfo(skuId)
                val intent = Intent()
                intent.action = "com.play.taptap.billing.InAppBillingAct"
                intent.putExtra("cmd", "order")
                intent.putExtra("pkg", activity!!.packageName)
                intent.putExtra("sku", skuDetails?.id?.toString())
                intent.putExtra("price", skuDetails?.price)
                intent.putExtra("title", skuDetails?.title)
                intent.putExtra("description", skuDetails?.description)
                intent.putExtra("testMode", if (TapLicenseInternal.isTestEnvironment()) "1" else "0")
                val billingPackage = resolveBillingPackage(intent)
                if (billingPackage == null) {
                    notifyPurchaseDLCResult(skuId, -1)
                    return@runOnMain
                }
                intent.setPackage(billingPackage)
                dlcRandomRequestCode = Random.nextInt(1000)
                currentDlcCmd = 1
                startActivityForResult(intent, dlcRandomRequestCode)
            }.onFailure { it.printStackTrace() }
        }
    }

    /**
     * Returns the first known billing package with an activity for the intent, preferring the
     * region checked last. For example, when isCheckingCNLicense is true and both apps resolve,
     * the CN package is returned; null package names are skipped.
     */
    private fun resolveBillingPackage(intent: Intent): String? {
        val current = activity ?: return null
        val knownPackages = if (isCheckingCNLicense) listOf(cnIabService.packageName, globalIabService.packageName)
        else listOf(globalIabService.packageName, cnIabService.packageName)
        val candidates = current.packageManager.queryIntentActivities(intent, 0)
            .mapNotNull { it.activityInfo?.packageName }
        return knownPackages.firstOrNull { it != null && it in candidates }
    }
}
