/*
 * Robolectric tests of TapTapShare's return codes and of the intent it sends. SharingActivity
 * records the read-URI grants the share makes, and share() builds a share with every field and one
 * footer image. The expected codes are -2 before SDK start-up or when the installed client has no
 * activity for ACTION_SEND_MULTIPLE, -1 when no client is installed (the download page opens), and
 * 0 once the share intent is sent with its JSON text, image stream and read grant.
 */
package com.taptap.sdk.share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ActivityInfo
import android.net.Uri
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapTapShareTest {
    class SharingActivity : Activity() {
        val granted = mutableListOf<Pair<String, Uri>>()

        override fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) {
            // Only read grants are recorded, so the final assertion shows the share grants exactly
            // FLAG_GRANT_READ_URI_PERMISSION for its image.
            if (modeFlags == Intent.FLAG_GRANT_READ_URI_PERMISSION) granted += toPackage to uri
        }
    }

    private val image = Uri.parse("content://com.cocos.game.files/shot.png")
    private val activity = Robolectric.buildActivity(SharingActivity::class.java).setup().get()

    private fun share() = TapTapShareBuilder().addTitle("t").addContents("c").addHashtagIds("1")
        .addGroupLabelId("2").addFooterImageUrls(arrayListOf(image)).build().share(activity)

    private fun initSdk() = TapTapSdk.init(activity, TapTapSdkOptions("client", "token", 0))

    @Test
    fun shareRefusesBeforeStartUpAndOpensTheDownloadPageWithoutTheStoreClient() {
        // TapTapSdk is an object that other tests of this JVM may have started already
        TapTapSdk::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        assertEquals(-2, share())
        initSdk()
        assertEquals(-1, share())
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.taptap.com/mobile", opened.dataString)
        // A share with null content also gives -1 and opens the download page while no client is
        // installed.
        assertEquals(-1, TapTapShare(null).share(activity))
        assertEquals("https://www.taptap.com/mobile", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun shareSendsTextAndImagesToTheStoreClient() {
        initSdk()
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.taptap" })
        // The package is installed but nothing resolves ACTION_SEND_MULTIPLE in it yet, so the
        // share refuses with -2.
        assertEquals(-2, share())
        val target = Intent(Intent.ACTION_SEND_MULTIPLE).setPackage("com.taptap").setType("image/*")
        pm.addResolveInfoForIntent(target, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.taptap"; name = "ShareActivity" }
        })
        // Earlier started activities are cleared so the next one read is the share intent.
        shadowOf(activity).clearNextStartedActivities()

        assertEquals(0, share())
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        assertEquals("com.taptap", sent.`package`)
        // Builder fields map to JSON keys: addHashtagIds gives hashtag_ids and addGroupLabelId
        // gives group_label_id; images stay out of the text.
        assertEquals("""{"title":"t","contents":"c","hashtag_ids":"1","group_label_id":"2"}""", sent.getStringExtra(Intent.EXTRA_TEXT))
        // The footer images travel as EXTRA_STREAM URIs.
        assertEquals(listOf(image), sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(listOf("com.taptap" to image), activity.granted)
    }
}
