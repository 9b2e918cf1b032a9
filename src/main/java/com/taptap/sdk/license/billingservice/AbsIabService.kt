/*
 * Finds an installed package named by the subclass, checks its signing certificate, and binds to
 * its in-app billing service to ask whether this app is licensed. The init block reads the package
 * info once at construction and fills label, drawable, hasInstalled and the signature flag.
 * connect() then binds, unless the signature is unverified outside the test environment, and
 * stores billingService when the service connects. checkLicense() uses that binder and reports
 * false until it is set. destroy() unbinds on the main thread and clears both fields, so connect()
 * can bind again.
 */
package com.taptap.sdk.license.billingservice

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.IBinder
import android.text.TextUtils

import com.play.taptap.service.BillingCallback
import com.play.taptap.service.BillingService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.license.extensions.byte2HexFormatted
import com.taptap.sdk.license.extensions.runOnMain
import com.taptap.sdk.license.internal.TapLicenseInternal
import com.taptap.sdk.license.utils.LicenseSettings

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import kotlinx.coroutines.Job

/**
 * @Description 判定基类
 */
internal abstract class AbsIabService constructor(private val activity: Activity?) {
    private var packageManager: PackageManager?
    private var connection: ServiceConnection? = null
    /**
     * Set only in onServiceConnected and cleared on disconnect or destroy; checkLicense treats
     * null as not licensed.
     */
    private var billingService: BillingService? = null
    /**
     * Result of signatureRight during init. It stays false when the package is missing or the
     * lookup throws, and then connect() refuses outside the test environment.
     */
    private var signatureVerified: Boolean = false
    /**
     * Read from the host package's metadata under SDK_LABEL; stays null when that key is absent.
     */
    var label: String? = null
    var drawable: Drawable? = null
    var hasInstalled: Boolean = false

    /**
     * package name of the billing service host
     */
    abstract val packageName: String

    /**
     * open tap
     */
    abstract fun openTapTap()

    /**
     * Any exception during the lookup, such as the package not being installed, is caught and
     * leaves hasInstalled false. A null activity gives a null packageManager, so info is null and
     * hasInstalled is false.
     */
    init {
        packageManager = activity?.packageManager
        runCatching {
            val info: PackageInfo? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageManager?.getPackageInfo(
                        packageName,
                        PackageManager.GET_META_DATA or PackageManager.GET_SIGNING_CERTIFICATES,
                    )
                } else {
                    packageManager?.getPackageInfo(
                        packageName,
                        PackageManager.GET_META_DATA or PackageManager.GET_SIGNATURES,
                    )
                }
            if (info != null) {
                drawable = info.applicationInfo.loadIcon(packageManager!!)
                if (info.applicationInfo.metaData.containsKey(SDK_LABEL)) {
                    label = (info.applicationInfo.metaData.getCharSequence(SDK_LABEL) as CharSequence?).toString()
                }

                signatureVerified = signatureRight(info)
                if (!signatureVerified) {
                    // A mismatch is only logged outside the test environment, and hasInstalled is
                    // still set to true below.
                    if (!TapLicenseInternal.isTestEnvironment()) {
                        TapLogger.loge("IabServiceError", "$packageName sign error !")
                    }
                }
                hasInstalled = true
            } else {
                hasInstalled = false
            }
        }.onFailure {
            hasInstalled = false
            it.printStackTrace()
        }
    }

    /**
     * check package's signature,
     */
    private fun signatureRight(info: PackageInfo): Boolean {
        val signatures: Array<out Signature> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo.apkContentsSigners
            } else {
                info.signatures
            }
        // An empty signer list counts as unverified.
        if (signatures.isEmpty()) {
            return false
        }
        // Only the first signer is checked.
        val sig: Signature = signatures[0]
        val inputStream: InputStream = ByteArrayInputStream(sig.toByteArray())
        var certFactory: CertificateFactory? = null
        try {
            certFactory = CertificateFactory.getInstance("X.509")
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        // A parse failure or a null certificate returns false.
        val x509Cert: X509Certificate = try {
            certFactory?.generateCertificate(inputStream) as X509Certificate?
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return false
        var originalShaSign: String? = null
        try {
            // The fingerprint is the SHA-1 digest of the whole encoded certificate, formatted by
            // byte2HexFormatted. A digest or encoding error leaves it null, and the empty check
            // below then returns false.
            val md: MessageDigest = MessageDigest.getInstance("SHA1")
            val publicKey = md.digest(x509Cert.encoded)
            originalShaSign = byte2HexFormatted(publicKey)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: CertificateEncodingException) {
            e.printStackTrace()
        }
        if (TextUtils.isEmpty(originalShaSign)) {
            return false
        }
        // Characters at or below space are trimmed from both ends before an exact, case-sensitive
        // comparison with IAB_SHA1_CERT.
        return TextUtils.equals(originalShaSign?.trim { it <= ' ' }, IAB_SHA1_CERT)
    }

    /**
     * check license
     */
    fun checkLicense(callback: TapTapCallback<Boolean>) {
        // Without a connected binder the answer is false at once, so connect() must have reached
        // onServiceConnected first.
        if (billingService == null) {
            callback.onSuccess(false)
            return
        }
        // The test environment sends -1 as the check type and otherwise 3; the service also
        // receives this app's package name and 0.
        val checkType = if (TapLicenseInternal.isTestEnvironment()) {
            -1
        } else {
            3
        }
        TapLogger.logi("TapLicense", "start checkLicense")

        billingService?.checkLicense(
            checkType,
            activity?.packageName, 0,
            object : BillingCallback.ResultCallback() {
                override fun onResultBack(responseCode: Int) {
                    // Only response code 0 counts as licensed; any other code reports false.
                    val isLicensed = responseCode == 0

                    callback.onSuccess(isLicensed)
                    TapLogger.logi(
                        "TapLicense",
                        "checkLicense check result: licensed=$isLicensed, code=$responseCode",
                    )
                    // The first licensed result saves licensedDate. A later licensed result saves
                    // licenseAfterFiveDays only if it is still 0, so the second value is
                    // considered only once the first is set.
                    if (isLicensed) {
                        if (LicenseSettings.licensedDate == 0L) {
                            LicenseSettings.saveLicensedDate()
                        } else if (LicenseSettings.licenseAfterFiveDays == 0L) {
                            LicenseSettings.saveLicenseAfterFiveDays()
                        }
                    }
                }
            },
        )
    }

    /**
     *Connect Service
     */
    fun connect(callback: TapTapCallback<Boolean>) {
        // Unverified hosts are refused unless the test environment is on, where binding goes ahead
        // anyway.
        if (!signatureVerified && !TapLicenseInternal.isTestEnvironment()) {
            TapLogger.logi("TapLicense", "billingService connect failed: $packageName sign error")
            callback.onSuccess(false)
            return
        }

        //0 check conn，if exists, return
        if (connection != null && billingService != null) {
            callback.onSuccess(true)
            return
        }

        //1 new conn
        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                TapLogger.logi("TapLicense", "billingService connected: name=$name, service=$service")
                // The binder is wrapped in the generated interface proxy, which later checkLicense
                // calls go through.
                billingService = BillingService.Stub.asInterface(service)
                //return result
                callback.onSuccess(true)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                TapLogger.logi("TapLicense", "billingService disconnected: name=$name")
                billingService = null
                // This is the same callback passed to connect, so it can receive false here after
                // an earlier true.
                callback.onSuccess(false)
            }
        }

        val serviceIntent = Intent()
        // Binds explicitly to the service class inside the host package rather than resolving it
        // by action.
        serviceIntent.component = ComponentName(packageName, TAP_IN_APP_BILLING_SERVICE_PACKAGE)

        runCatching {
            connection?.apply {
                // When bindService returns false, or the activity is null, the connection is
                // dropped and false is reported. When it returns true, the result arrives later
                // through onServiceConnected.
                if (activity?.bindService(
                        serviceIntent,
                        this,
                        Context.BIND_AUTO_CREATE,
                    ) != true
                ) {
                    TapLogger.logi("TapLicense", "billingService connect failed: bind fail")
                    connection = null
                    callback.onSuccess(false)
                }
            }
        }.onFailure {
            // Any exception thrown while binding is rethrown as TapSdkException naming the
            // package.
            throw TapSdkException("billingService connect failed, $packageName")
        }
    }

    /**
     * Runs on the main thread and returns the launched Job; does nothing when no connection is
     * held.
     */
    fun destroy(): Job = runOnMain {
        connection?.let {
            activity?.unbindService(it)
            connection = null
            billingService = null
        }
    }

    companion object {
        /**
         * Expected colon-separated SHA-1 fingerprint, compared with the host certificate's
         * fingerprint in signatureRight.
         */
        const val IAB_SHA1_CERT = "A9:99:C3:23:96:07:DC:BC:9C:7A:2B:49:52:4B:27:BA:14:BA:21:D5"
        const val TAP_IN_APP_BILLING_SERVICE_PACKAGE =
            "com.play.taptap.service.InAppBillingService"
        /**
         * Metadata key in the host package whose value is read into label.
         */
        const val SDK_LABEL = "taptap_sdk_label"
    }
}
