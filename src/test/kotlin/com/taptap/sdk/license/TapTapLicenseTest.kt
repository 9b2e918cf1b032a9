/*
 * Robolectric tests of TapTapLicense's check, its test mode and the engine-bridge DLC calls, each
 * on a fresh plain Activity. setUp starts the SDK, leaves test mode, builds the activity and
 * registers a callback that counts successful licence checks; tearDown reverses these steps in
 * order. Work moves between the licence coroutine scope and the main looper, so every step is
 * followed by settle(). Results are read from the front dialog, activities the page started, bound
 * services and views added to the window manager. No test reaches a granted licence, so the
 * counter is expected to stay 0 throughout.
 */
package com.taptap.sdk.license

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.license.api.LicenseService
import com.taptap.sdk.license.internal.TapLicenseInternal
import com.taptap.sdk.license.internal.enginebridge.BridgeLicenseService
import com.taptap.sdk.license.internal.licenseScope
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class TapTapLicenseTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: Activity
    /**
     * Incremented by onLicenseSuccess; every test expects it to remain 0.
     */
    private var licensed = 0
    private val licenseCallback = object : TapTapLicenseCallback {
        override fun onLicenseSuccess() { licensed++ }
    }

    @Before
    fun setUp() {
        TapTapSdk.init(app, TapTapSdkOptions("client", "token", 0))
        // Each test starts outside test mode; the tests that want it switch it on through
        // TapTapLicense with the activity.
        TapLicenseInternal.setTestEnvironment(false)
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
        TapTapLicense.registerLicenseCallback(licenseCallback)
    }

    @After
    fun tearDown() {
        // Test mode is turned off and settled before the activity is destroyed, so banner removal
        // runs against a live activity.
        TapTapLicense.setTestEnvironment(activity, false)
        settle()
        TapLicenseInternal.unregisterLicenseCallback(licenseCallback)
        controller.pause().stop().destroy()
    }

    /** Lets the licence thread and the main thread finish what they were handed. */
    private fun settle() = repeat(4) {
        // Joining an empty job on licenseScope gives the licence side a turn, then the main looper
        // runs what was posted; four rounds cover work passed back and forth.
        runBlocking { licenseScope.launch {}.join() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The store client installed, its signing certificate not the store's. */
    private fun installClient() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.taptap"
            applicationInfo = ApplicationInfo().apply { packageName = "com.taptap"; metaData = Bundle() }
            // Signatures are set through ShadowSigningInfo because a plain SigningInfo cannot be
            // given them in code.
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0102"))) }
        })
    }

    /** The message of the licence dialog in front. */
    private fun dialogText(): String {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog has two states: while checking, the loading container is visible and the text
        // sits in dialog_check_license_tv; otherwise it is in the install message.
        val checking = dialog.findViewById<View>(R.id.dialog_loading_container).visibility == View.VISIBLE
        return dialog.findViewById<TextView>(if (checking) R.id.dialog_check_license_tv else R.id.dialog_install_message).text.toString()
    }

    /**
     * The test banner is looked for among the views held by the activity's window manager, matched
     * by the license_test_tips text.
     */
    private fun bannerShown() = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
        .any { (it as? TextView)?.text == app.getString(R.string.license_test_tips) }

    @Test
    fun withoutStoreClientTheNotInstalledDialogOpensTheDownloadPage() {
        // No store client is installed, so the check is expected to end at the download dialog
        // instead of binding anything.
        TapTapLicense.checkLicense(activity)
        settle()
        assertEquals(app.getString(R.string.license_alert_download_taptap), dialogText())
        val button = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_install_button)
        assertEquals(app.getString(R.string.license_download_taptap), button.text.toString())
        button.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The button opens the store's mobile web page through a plain ACTION_VIEW intent.
        assertEquals("https://www.taptap.com/mobile", opened.dataString)
        assertEquals(0, licensed)
    }

    @Test
    fun unknownClientSignatureOutsideTestModeGrantsNothing() {
        installClient()
        TapTapLicense.checkLicense(activity, true)
        settle()
        // the service is not bound; the player is sent to the store client and the check waits
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("com.taptap", opened.`package`)
        // The deep link names this app's package as identifier and asks for a licence with
        // license=yes.
        assertEquals("taptap://taptap.com/app?identifier=${activity.packageName}&license=yes", opened.dataString)
        assertEquals(app.getString(R.string.license_checking_license), dialogText())
        assertEquals(0, licensed)
    }

    @Test
    fun inTestModeTheStoreServiceIsReachedAndRefuses() {
        installClient()
        // A Binder is registered for the store's billing service component so that bindService can
        // connect in test mode.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.taptap", "com.play.taptap.service.InAppBillingService"), Binder())
        TapTapLicense.setTestEnvironment(activity, true)
        TapTapLicense.checkLicense(activity)
        settle()
        assertFalse(shadowOf(app).boundServiceConnections.isEmpty())
        // In test mode the same deep link also carries tap_sdk_test_mode=1.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.endsWith("&license=yes&tap_sdk_test_mode=1"))
        assertEquals(app.getString(R.string.license_checking_license), dialogText())
        // back from the store client: checked again, refused again
        controller.pause().resume()
        settle()
        // After coming back, the dialog switches from "checking" to the refusal text.
        assertEquals(app.getString(R.string.license_alert_license_no), dialogText())
        assertEquals(0, licensed)
    }

    @Test
    fun testModeBannerIsAddedAndRemoved() {
        TapTapLicense.setTestEnvironment(activity, true)
        settle()
        assertTrue(bannerShown())
        // A licence check runs while test mode is on; the banner must still be gone once test mode
        // is switched off.
        TapTapLicense.checkLicense(activity)
        settle()
        TapTapLicense.setTestEnvironment(activity, false)
        settle()
        assertFalse(bannerShown())
    }

    @Test
    fun dlcWithoutStoreClientThroughTheEngineBridge() {
        val bridge = ServiceManager.getService(BridgeLicenseService::class.java)!!
        val results = mutableListOf<String>()
        val callback = EngineBridgeCallback { results += it }
        bridge.registerDLCCallback(callback)
        // Registered twice on purpose: results later holds exactly one entry, so a duplicate
        // registration is not called twice.
        bridge.registerDLCCallback(callback)
        bridge.queryDLC(activity, arrayOf("7"))
        settle()
        assertEquals(app.getString(R.string.license_alert_download_taptap), dialogText())
        assertTrue(results.isEmpty())
        // Without the store client, a query only shows the download dialog and sends nothing,
        // while a purchase answers once with statusCode -1.
        bridge.purchaseDLC(activity, "7")
        settle()
        assertEquals(listOf("""{"function":"onPurchaseResult","skuId":"7","statusCode":-1}"""), results)
        // The failed DLC calls leave no licence stored locally.
        assertNull(ServiceManager.getService(LicenseService::class.java)!!.getLocalLicense())
    }
}
