/*
 * Runs license checks and DLC queries and purchases, and shows a banner over the current activity
 * while the test environment is on. Each request remembers its activity in activityRef and hands
 * the work to a TapLicenseFragment launched on it. Results come back through the notify methods,
 * which run the registered callbacks through runOnMain. init must run first, because callback
 * registration and every notify call go through checkInit, which throws until then. The banner's
 * attach and detach steps share attachState, currentActivity and destActivity across activity
 * resume and pause events.
 */
package com.taptap.sdk.license.internal

import android.app.Activity
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleCallbacks
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.license.R
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicenseCallback
import com.taptap.sdk.license.extensions.runOnMain
import com.taptap.sdk.license.utils.LicenseSettings
import com.taptap.sdk.license.utils.UIUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

const val LOGGER_TAG = "TapLicense"
/**
 * Built on first access around a single named thread, so work launched in this scope runs one task
 * at a time, in order.
 */
val licenseScope: CoroutineScope by lazy {
    CoroutineScope(Executors.newSingleThreadExecutor { Thread(it, "tap_license") }.asCoroutineDispatcher())
}

object TapLicenseInternal {
    /**
     * The states are ordered so that "<= DETACHED" means nothing is attached and ">= ATTACHING"
     * means an attach is pending or done.
     */
    private const val ATTACH_STATE_DETACHED = -1
    private const val ATTACH_STATE_ATTACHING = 0
    private const val ATTACH_STATE_ATTACHED = 1
    private var isTestEnvironment = false
    private var activityRef: WeakReference<Activity>? = null

    /**
     * currentActivity is the activity whose window holds the banner, and destActivity is the
     * target of an attach that has been posted but has not yet run.
     */
    internal var currentActivity: WeakReference<Activity>? = null
    internal var destActivity: WeakReference<Activity>? = null
    /**
     * Read inside the posted block and written from the lifecycle callbacks, so it is volatile.
     */
    @Volatile
    private var attachState: Int = ATTACH_STATE_DETACHED

    /**
     * While these callbacks are registered, the banner follows the foreground activity: it is
     * added on resume and removed on pause.
     */
    private val appLifecycleCallbacks = object : TapActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            showTestEnvironmentTips(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            hideTestEnvironmentTips(activity)
        }
    }
    /**
     * Held weakly, so once the view is collected the next show inflates it again.
     */
    private var testModeTipsView: WeakReference<View>? = null
    private val licenseCallbacks: MutableList<TapTapLicenseCallback> = mutableListOf()
    private val dlcCallbacks: MutableList<TapTapDLCCallback> = mutableListOf()
    private val dlcInventory: DLCInventory by lazy {
        DLCInventory()
    }
    @Volatile
    var hasInitialized = AtomicBoolean(false)

    /**
     * Unlike the overload below, this one also attaches or removes the banner right away.
     */
    fun setTestEnvironment(activity: Activity, isTestEnvironment: Boolean) {
        this.isTestEnvironment = isTestEnvironment
        if (isTestEnvironment) enterTestEnvironment(activity)
        else exitTestEnvironment()
    }

    /**
     * Changes only the flag; the banner shows or hides at the next resume only if the lifecycle
     * callbacks are already registered.
     */
    fun setTestEnvironment(isTestEnvironment: Boolean) {
        this.isTestEnvironment = isTestEnvironment
    }

    fun isTestEnvironment(): Boolean {
        return isTestEnvironment
    }

    /**
     * The first call sets the flag, and later calls return early.
     */
    fun init(regionType: Int) {
        if (hasInitialized.get()) return
        hasInitialized.set(true)
    }

    private fun enterTestEnvironment(activity: Activity?) {
        // Registration happens only from the detached state, so a call during a pending or
        // finished attach adds no second callback.
        if (activity != null && attachState <= ATTACH_STATE_DETACHED) {
            showTestEnvironmentTips(activity)
            TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(appLifecycleCallbacks)
        }
    }

    private fun exitTestEnvironment() {
        // This is the activity from the last request or, failing that, the top activity; if
        // neither exists, the callbacks stay registered.
        val activity = getCurrentActivity()
        if (activity != null) {
            TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallbacks)
            hideTestEnvironmentTips(activity)
        }
    }

    private fun hideTestEnvironmentTips(activity: Activity?) {
        // Setting DETACHED first makes any attach block that has not run yet bail out at its state
        // check.
        if (activity != null && attachState >= ATTACH_STATE_ATTACHING && !activity.isDestroyed()) {
            attachState = ATTACH_STATE_DETACHED
            // The view is removed only from the activity that holds it, while both references are
            // always cleared.
            if (currentActivity?.get() == activity) {
                val windowManager: WindowManager = activity.getWindowManager()
                windowManager.removeViewImmediate(testModeTipsView?.get())
            }
            currentActivity = null
            destActivity = null
        }
    }

    private fun showTestEnvironmentTips(activity: Activity?) {
        if (!isTestEnvironment) return

        // For example, resuming A sets ATTACHING and destActivity to A, then posts; if A pauses
        // before the block runs, hide resets the state and the block returns.
        if (activity != null && attachState <= ATTACH_STATE_DETACHED) {
            if (currentActivity?.get() == activity) return

            attachState = ATTACH_STATE_ATTACHING
            destActivity = WeakReference(activity)
            runOnMain {
                // The state is checked again inside the block because resume and pause events may
                // change it between posting and running.
                if (attachState != ATTACH_STATE_ATTACHING) return@runOnMain

                if (currentActivity?.get() == activity) return@runOnMain

                // Another activity has become the pending target in the meantime
                if (destActivity != null && destActivity?.get() !== activity) return@runOnMain

                val windowManager: WindowManager = activity.windowManager
                // One inflated view is reused across activities while the weak reference still
                // holds it.
                if (testModeTipsView?.get() == null) {
                    val inflater = LayoutInflater.from(activity)
                    testModeTipsView = WeakReference(
                        inflater.inflate(
                            R.layout.layout_test_mode_tips,
                            null
                        )
                    )
                }

                val params = WindowManager.LayoutParams()
                params.width = WindowManager.LayoutParams.MATCH_PARENT
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
                // The attached-dialog type together with the decor view's token ties the banner
                // window to this activity, and the flags keep it from taking focus or touches so
                // input goes to the activity.
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
                params.token = activity.window.decorView.windowToken
                params.format = PixelFormat.TRANSPARENT
                params.dimAmount = 0.0f
                params.gravity = Gravity.TOP or Gravity.CENTER
                params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                windowManager.addView(testModeTipsView?.get(), params)

                // The state is marked attached only after addView returns, so a throw there leaves
                // it ATTACHING.
                currentActivity = WeakReference(activity)
                attachState = ATTACH_STATE_ATTACHED
                destActivity = null
            }
        }
    }

    fun checkLicense(activity: Activity, callLicenseRequest: Boolean) {
        activityRef = WeakReference(activity)
        val fragment = TapLicenseFragment.launch(activity)
        fragment.checkLicense(callLicenseRequest)
    }

    /**
     * The activity from the most recent request is preferred over the top activity.
     */
    fun getCurrentActivity(): Activity? {
        activityRef?.get()?.apply {
            return this
        }
        return UIUtil.getTopActivity()
    }

    fun getDLCInventory(): DLCInventory = dlcInventory

    fun notifyLicenseSuccess(resultFrom: String = "") = runOnMain {
        checkInit()
        TapLogger.logi(LOGGER_TAG, "notifyLicenseSuccess, from=${resultFrom}")
        // Copying to an array lets a callback register or unregister during dispatch without
        // changing the list being iterated.
        val licenseCallbacks = this@TapLicenseInternal.licenseCallbacks.toTypedArray()
        licenseCallbacks.forEach { callback -> callback.onLicenseSuccess() }
    }

    fun notifyQueryDLCResult(resultCode: Int, resultList: HashMap<String, Int>?) =
        runOnMain {
            checkInit()
            val dlcCallbacks = this@TapLicenseInternal.dlcCallbacks.toTypedArray()
            dlcCallbacks.forEach { callback -> callback.onQueryResult(resultCode, resultList) }
        }

    fun notifyPurchaseDLCResult(skuId: String, status: Int) = runOnMain {
        checkInit()
        val dlcCallbacks = this@TapLicenseInternal.dlcCallbacks.toTypedArray()
        dlcCallbacks.forEach { callback -> callback.onPurchaseResult(skuId, status) }
    }

    /**
     * Reads the locally stored purchase data with no network call.
     */
    fun getLocalLicensedData() = LicenseSettings.getPurchaseData()

    fun purchaseDLC(activity: Activity, skuId: String) {
        activityRef = WeakReference(activity)
        val fragment = TapLicenseFragment.launch(activity)
        fragment.purchaseDLC(skuId)
    }

    fun queryDLC(activity: Activity, skuList: List<String>) {
        activityRef = WeakReference(activity)
        val fragment = TapLicenseFragment.launch(activity)
        fragment.queryDLC(skuList)
    }

    @Synchronized
    fun registerLicenseCallback(callback: TapTapLicenseCallback) {
        checkInit()
        // Duplicates are ignored, so a callback registered twice is still called only once per
        // result.
        if (!licenseCallbacks.contains(callback)) {
            licenseCallbacks.add(callback)
        }
    }

    fun unregisterLicenseCallback(callback: TapTapLicenseCallback) {
        checkInit()
        // Removing a callback that was never registered does nothing.
        licenseCallbacks.remove(callback)
    }

    @Synchronized
    fun registerDLCCallback(callback: TapTapDLCCallback) {
        checkInit()
        if (!dlcCallbacks.contains(callback)) dlcCallbacks.add(callback)
    }

    fun unregisterDLCCallback(callback: TapTapDLCCallback) {
        checkInit()
        dlcCallbacks.remove(callback)
    }

    @Synchronized
    internal fun checkInit() {
        // Every registration and notify path passes through here, so all of them fail with
        // TapSdkException until init has run.
        if (!hasInitialized.get()) {
            throw TapSdkException("TapLicense must be initialed !")
        }
    }
}
