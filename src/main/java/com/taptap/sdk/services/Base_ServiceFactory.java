/*
 * Builds this module's service registry map, where each key is a service interface and each value
 * is the set of implementation classes for it. The single entry maps ITapPayTechTrack to
 * TapPayTechTrackImpl.
 */
package com.taptap.sdk.services;

import com.taptap.payment.protocol.track.ITapPayTechTrack;
import com.taptap.payment.protocol.track.TapPayTechTrackImpl;
import com.taptap.sdk.servicemanager.ServiceManager;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.SetsKt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Base_ServiceFactory {
  public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
    Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> map = new LinkedHashMap<>();
    {
      // The map is new here, so get returns null and an empty set is put first. SetsKt.plus then
      // returns a new set with the implementation added, and that set replaces the empty
      // placeholder.
      Set<Class<? extends ServiceManager.Service>> set = map.get(ITapPayTechTrack.class);
      if (set == null) {
        set = SetsKt.mutableSetOf();
        map.put(ITapPayTechTrack.class, set);
      }
      Pair<Class<ITapPayTechTrack>, Set<Class<? extends ServiceManager.Service>>> entry = TuplesKt.to(ITapPayTechTrack.class,
          SetsKt.plus(set, TapPayTechTrackImpl.class));
      map.put(entry.getFirst(), entry.getSecond());
    }
    return map;
  }
}
