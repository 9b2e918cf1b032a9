package com.taptap.sdk.license.api

import com.taptap.sdk.servicemanager.ServiceManager

/** The licence module as other modules reach it through ServiceManager. */
interface LicenseService : ServiceManager.Service {
    /** The purchase data that the store client last reported, or null when there is none. */
    fun getLocalLicense(): String?
}
