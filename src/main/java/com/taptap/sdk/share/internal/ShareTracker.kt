/*
 * Reports share events through the OpenLogService obtained from ServiceManager. Each track method
 * builds a string map with func_name, and start, success and fail also add session_id and extra
 * params. The map is encoded as JSON and sent under an action name as a single args entry, and an
 * encoding error is logged and replaced with a fixed error text. The service and its logger are
 * resolved lazily on the first report.
 */
package com.taptap.sdk.share.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.encodeToString

internal object ShareTracker {
    private val openLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    /**
     * May be null; when it is, reportBizLog only writes the local log line and sends nothing.
     */
    private val loggerHelper: ITapOpenlog? by lazy { openLogService.obtainOpenlog("TapShare", "4.5.5") }

    private fun reportBizLog(action: String, params: Map<String, String> = emptyMap()) {
        TapLogger.logi("TapShareLog", "reportBizLog: action=$action, params=$params")
        loggerHelper?.reportBusinessLog(action, params)
    }

    @JvmStatic
    fun trackStart(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val requestData =
            buildMap {
                put("func_name", funcName)
                put("session_id", sessionId)
                // Extra params are added last, so a params key of func_name or session_id replaces
                // the value set above.
                putAll(params)
            }
        val args =
            try {
                TapJson.json.encodeToString(requestData)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        // For example, trackStart("share", "abc") sends action start with args
        // {"func_name":"share","session_id":"abc"}.
        reportBizLog("start", mapOf("args" to (args ?: "json convert error")))
    }

    @JvmStatic
    fun trackSuccess(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val requestData =
            buildMap {
                put("func_name", funcName)
                put("session_id", sessionId)
                putAll(params)
            }
        val args =
            try {
                TapJson.json.encodeToString(requestData)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        reportBizLog("success", mapOf("args" to (args ?: "json convert error")))
    }

    @JvmStatic
    fun trackFail(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap(),
        errorCode: Int? = null,
        errorMsg: String? = null
    ) {
        val requestData = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId
        ).apply {
            putAll(params)
            // The code is stored as a string, so errorCode 404 becomes "404". A null code or
            // message leaves its key out, and both are put after params, so they override any
            // param keys with the same names.
            errorCode?.let { put("error_code", it.toString()) }
            errorMsg?.let { put("error_msg", it) }
        }
        val args =
            try {
                TapJson.json.encodeToString(requestData)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        reportBizLog("fail", mapOf("args" to (args ?: "json convert error")))
    }

    @JvmStatic
    fun trackInit() {
        val requestData =
            buildMap {
                put("func_name", "init")
            }
        val args =
            try {
                TapJson.json.encodeToString(requestData)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        reportBizLog("init", mapOf("args" to (args ?: "json convert error")))
    }
}
