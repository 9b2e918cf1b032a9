/*
 * Registered LicenseService implementation that returns the locally held licensed data from the
 * license module's internal singleton.
 */
package com.taptap.sdk.license.internal;

import com.taptap.sdk.license.api.LicenseService;
import com.taptap.sdk.servicemanager.annotation.Service;

@Service
public final class LicenseServiceImpl implements LicenseService {
  @Override
  public String getLocalLicense() {
    return TapLicenseInternal.INSTANCE.getLocalLicensedData();
  }
}
