/*
 * Registers the license module's two services. LicenseService maps to LicenseServiceImpl through
 * the same get-or-create-then-add steps the other factories use. BridgeLicenseService maps to
 * BridgeLicenseServiceImpl through a direct put of a one-element set.
 */
package com.taptap.sdk.services;

import com.taptap.sdk.license.api.LicenseService;
import com.taptap.sdk.license.internal.LicenseServiceImpl;
import com.taptap.sdk.license.internal.enginebridge.BridgeLicenseService;
import com.taptap.sdk.license.internal.enginebridge.BridgeLicenseServiceImpl;
import com.taptap.sdk.servicemanager.ServiceManager;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.SetsKt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Sdk_tap_license_ServiceFactory {
  public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
    Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> map = new LinkedHashMap<>();
    {
      // The map is new, so this lookup is null and the resulting set holds only
      // LicenseServiceImpl.
      Set<Class<? extends ServiceManager.Service>> set = map.get(LicenseService.class);
      if (set == null) {
        set = SetsKt.mutableSetOf();
        map.put(LicenseService.class, set);
      }
      Pair<Class<LicenseService>, Set<Class<? extends ServiceManager.Service>>> entry = TuplesKt.to(LicenseService.class,
          SetsKt.plus(set, LicenseServiceImpl.class));
      map.put(entry.getFirst(), entry.getSecond());
    }
    // The engine bridge form, found under its interface
    map.put(BridgeLicenseService.class, SetsKt.setOf(BridgeLicenseServiceImpl.class));
    // The returned map holds two entries, with LicenseService first and BridgeLicenseService
    // second.
    return map;
  }
}
