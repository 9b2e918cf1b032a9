package com.taptap.sdk.services;

import com.taptap.payment.protocol.track.ITapPayTechTrack;
import com.taptap.payment.protocol.track.TapPayTechTrackImpl;
import com.taptap.sdk.servicemanager.ServiceManager;

import i2.p_2;
import i2.v_2;

import j2.u0_2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Base_ServiceFactory {
  /**
   * Maps each service interface to its implementation set, here ITapPayTechTrack to
   * TapPayTechTrackImpl. LinkedHashMap keeps insertion order.
   */
  public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
    Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> map = new LinkedHashMap<>();
    {
      Set<Class<? extends ServiceManager.Service>> set = map.get(ITapPayTechTrack.class);
      if (set == null) {
        set = u0_2.d();
        map.put(ITapPayTechTrack.class, set);
      }
      p_2<Class<ITapPayTechTrack>, Set<Class<? extends ServiceManager.Service>>> entry = v_2.a(ITapPayTechTrack.class,
          u0_2.i(set, TapPayTechTrackImpl.class));
      map.put(entry.c(), entry.d());
    }
    return map;
  }
}
