/*
 * init must come first; before it, the package name and device id are empty strings.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import com.taptap.payment.core.utils.SharedPreferencesHelper
import java.util.UUID

/** The payment core's start: the app's context and client. */
object TapPaymentCoreStarter {
    private const val DEVICE_ID_KEY = "deviceId"

    @Volatile
    private var hasInit = false
    private var context: Context? = null
    var clientId: String = ""
        private set

    fun init(context: Context, clientId: String) {
        // Only the application context is kept, so no activity is held.
        this.context = context.applicationContext
        this.clientId = clientId
        hasInit = true
    }

    fun hasInit(): Boolean = hasInit

    fun getPackageName(): String = context?.packageName ?: ""

    /** An id made once for this install and kept. */
    @Synchronized
    fun getDeviceID(): String {
        // Synchronized so two first calls can't store different ids; apply updates the in-memory
        // preferences at once, so the next read returns the stored id.
        val c = context ?: return ""
        return SharedPreferencesHelper.getString(c, DEVICE_ID_KEY, null)
            ?: UUID.randomUUID().toString().also { SharedPreferencesHelper.putStringWithApplying(c, DEVICE_ID_KEY, it) }
    }
}
