package com.taptap.sdk.services;

import com.taptap.sdk.license.api.LicenseService;
import com.taptap.sdk.license.internal.LicenseServiceImpl;
import com.taptap.sdk.servicemanager.ServiceManager;

import i2.p_2;
import i2.v_2;

import j2.u0_2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Sdk_tap_license_ServiceFactory {
  public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
    Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> map = new LinkedHashMap<>();
    {
      Set<Class<? extends ServiceManager.Service>> set = map.get(LicenseService.class);
      if (set == null) {
        set = u0_2.d();
        map.put(LicenseService.class, set);
      }
      p_2<Class<LicenseService>, Set<Class<? extends ServiceManager.Service>>> entry = v_2.a(LicenseService.class,
          u0_2.i(set, LicenseServiceImpl.class));
      map.put(entry.c(), entry.d());
    }
    return map;
  }
}
