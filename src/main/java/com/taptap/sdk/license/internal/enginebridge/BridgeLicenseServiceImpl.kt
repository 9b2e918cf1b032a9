/*
 * Adapts the engine's calls to TapTapLicense. It turns the sku array into a list and maps
 * checkLicenseForcibly to checkLicense with true. Results come back through small wrappers that
 * write each callback as a JSON string naming the function. The wrappers are data classes, so two
 * wrappers of the same engine callback are equal.
 */
package com.taptap.sdk.license.internal.enginebridge

import android.app.Activity
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicense
import com.taptap.sdk.license.TapTapLicenseCallback
import org.json.JSONObject

/**
 * The engine bridge form of TapTapLicense, registered under BridgeLicenseService by
 * Sdk_tap_license_ServiceFactory: each call goes to TapTapLicense, each result to the engine's
 * callback as JSON. An engine callback registered twice gets each result once.
 */
class BridgeLicenseServiceImpl : BridgeLicenseService {
    override fun setTestEnvironment(activity: Activity, isTest: Boolean) = TapTapLicense.setTestEnvironment(activity, isTest)

    override fun queryDLC(mainActivity: Activity, skuList: Array<String>) = TapTapLicense.queryDLC(mainActivity, skuList.toList())

    override fun purchaseDLC(mainActivity: Activity, skuId: String) = TapTapLicense.purchaseDLC(mainActivity, skuId)

    override fun checkLicense(activity: Activity) = TapTapLicense.checkLicense(activity)

    override fun checkLicenseForcibly(activity: Activity) = TapTapLicense.checkLicense(activity, true)

    override fun registerLicenseCallback(callback: EngineBridgeCallback) =
        TapTapLicense.registerLicenseCallback(LicenseResult(callback))

    override fun registerDLCCallback(callback: EngineBridgeCallback) = TapTapLicense.registerDLCCallback(DLCResult(callback))

    private data class LicenseResult(val callback: EngineBridgeCallback) : TapTapLicenseCallback {
        // The engine gets {"function":"onLicenseSuccess"} with no other field.
        override fun onLicenseSuccess() = callback.onResult(JSONObject().put("function", "onLicenseSuccess").toString())
    }

    private data class DLCResult(val callback: EngineBridgeCallback) : TapTapDLCCallback {
        /**
         * Casting to Map picks JSONObject's map constructor. With null results, JSONObject.put
         * removes the key, so the JSON has no skuResults field.
         */
        override fun onQueryResult(statusCode: Int, skuResults: HashMap<String, Int>?) = callback.onResult(
            JSONObject().put("function", "onQueryResult").put("statusCode", statusCode)
                .put("skuResults", skuResults?.let { JSONObject(it as Map<*, *>) }).toString()
        )

        /**
         * onPurchaseResult("gems", 0) gives
         * {"function":"onPurchaseResult","skuId":"gems","statusCode":0}.
         */
        override fun onPurchaseResult(skuId: String, statusCode: Int) = callback.onResult(
            JSONObject().put("function", "onPurchaseResult").put("skuId", skuId).put("statusCode", statusCode).toString()
        )
    }
}
