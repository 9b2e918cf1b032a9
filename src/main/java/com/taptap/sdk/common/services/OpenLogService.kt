/*
 * Declares how a module gets its business-log reporter, and supplies a default reporter that
 * writes each event as an info log line.
 */
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager

/** Hands each module its business-log reporter. */
interface OpenLogService : ServiceManager.Service {
    fun obtainOpenlog(module: String, version: String): ITapOpenlog?
}

/** The app's reporter: business logs go to the log. */
class TapOpenLogService : OpenLogService {
    /**
     * Creates a new reporter on each call; the reporter puts the module and version at the start
     * of every line.
     */
    override fun obtainOpenlog(module: String, version: String): ITapOpenlog =
        object : ITapOpenlog {
            override fun reportBusinessLog(action: String, params: Map<String, String>) {
                // Goes through logi, so nothing appears unless TapLogger.enableLog is true.
                TapLogger.logi("OpenLog", "$module/$version $action $params")
            }
        }
}
