/*
 * Builds each report's args as one JSON string of func_name, session_id and the extra params. It
 * logs that string, then sends it under the action name through the openlog that OpenLogService
 * provides. The three track functions differ only in the action name and, for a fail, the error
 * fields.
 */
package com.taptap.sdk.license.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.encodeToString

/** Reports the start, success and fail of each licence call to the business log, as ShareTracker does. */
internal object LicenseTracker {
    /**
     * Resolved on the first report. If no OpenLogService is registered at that moment, lazy keeps
     * the null, and later reports only reach TapLogger.
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        ServiceManager.getService(OpenLogService::class.java)?.obtainOpenlog("TapLicense", "4.5.5")
    }

    private fun report(action: String, funcName: String, sessionId: String, params: Map<String, String>) {
        val args =
            try {
                // With Map.plus, later keys win, so a param named func_name or session_id replaces
                // the given one.
                TapJson.json.encodeToString(mapOf("func_name" to funcName, "session_id" to sessionId) + params)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        TapLogger.logi("TapLicenseLog", "reportBizLog: action=$action, args=$args")
        loggerHelper?.reportBusinessLog(action, mapOf("args" to (args ?: "json convert error")))
    }

    fun trackStart(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) =
        report("start", funcName, sessionId, params)

    fun trackSuccess(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) =
        report("success", funcName, sessionId, params)

    /**
     * trackFail("checkLicense", "s1", emptyMap(), 3, null) gives args
     * {"func_name":"checkLicense","session_id":"s1","error_code":"3"}. A null message adds no
     * error_msg key.
     */
    fun trackFail(funcName: String, sessionId: String, params: Map<String, String>, errorCode: Int, errorMsg: String?) =
        report("fail", funcName, sessionId, params + ("error_code" to errorCode.toString()) + listOfNotNull(errorMsg?.let { "error_msg" to it }))
}
