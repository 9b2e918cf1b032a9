/*
 * The licence module's start-up task. It passes the region from the SDK options to
 * TapLicenseInternal.init.
 */
package com.taptap.sdk.license.internal

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

/**
 * The two listed tasks run first, so their set-up is in place before TapLicenseInternal.init runs.
 */
@Initialize(
    dependsOn =
        [
            "com.taptap.sdk.gid.internal.GidInitializeTask",
            "com.taptap.sdk.db.internal.DBInitializeTask",
        ])
/** Start-up of the licence module: TapTapLicense's calls need TapLicenseInternal initialised. */
class LicenseInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapLicenseInternal.init(options.region)
    }
}
