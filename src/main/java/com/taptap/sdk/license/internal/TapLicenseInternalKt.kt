package com.taptap.sdk.license.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

const val LOGGER_TAG = "TapLicense"
/**
 * One thread named tap_license, so tasks run one at a time in submit order; it is created on first
 * access.
 */
val licenseScope: CoroutineScope by lazy {
    CoroutineScope(Executors.newSingleThreadExecutor { Thread(it, "tap_license") }.asCoroutineDispatcher())
}
