package com.taptap.sdk.core

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.servicemanager.ServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TapTapSdkTest {
    @Test
    fun initRegistersServicesAndRunsTasksInDependsOnOrder() {
        val options = TapTapSdkOptions("client", "token", 0).apply { enableLog = true }
        TapTapSdk.init(RuntimeEnvironment.getApplication(), options)

        assertTrue(TapSdkChecker.checkInitialize())
        assertNotNull(ServiceManager.getService(OpenLogService::class.java))
        val ran = ShadowLog.getLogsForTag("TapTapSdk").map { it.msg.removePrefix("run start-up task ") }
        assertEquals(listOf("TapPaymentCoreInitializer", "TapPaymentCheckoutInitializer", "TapIAPInitializers", "LicenseInitializeTask", "ShareInitializeTask"), ran)
    }
}
