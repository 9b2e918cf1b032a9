/*
 * Registers three payment-core service interfaces, each with one implementation. ITapSDKManager
 * maps to TapSDKManager, INetReq maps to IPayNetReqDefaultImpl, and IPayment maps to
 * GenericPayment. The LinkedHashMap keeps the entries in that insertion order.
 */
package com.taptap.sdk.services;

import com.taptap.payment.core.initializer.TapSDKManager;
import com.taptap.payment.core.net.impl.IPayNetReqDefaultImpl;
import com.taptap.payment.core.payments.GenericPayment;
import com.taptap.payment.protocol.INetReq;
import com.taptap.payment.protocol.IPayment;
import com.taptap.payment.protocol.ITapSDKManager;
import com.taptap.sdk.servicemanager.ServiceManager;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.SetsKt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Core_ServiceFactory {
  public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
    Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> map = new LinkedHashMap<>();
    {
      // Each block follows the same steps: look the key up, put an empty set if it is absent, then
      // put the result of SetsKt.plus. Every key appears once, so each lookup starts from an empty
      // set and each final value holds exactly one class.
      Set<Class<? extends ServiceManager.Service>> set = map.get(ITapSDKManager.class);
      if (set == null) {
        set = SetsKt.mutableSetOf();
        map.put(ITapSDKManager.class, set);
      }
      Pair<Class<ITapSDKManager>, Set<Class<? extends ServiceManager.Service>>> entry = TuplesKt.to(ITapSDKManager.class,
          SetsKt.plus(set, TapSDKManager.class));
      map.put(entry.getFirst(), entry.getSecond());
    }
    {
      Set<Class<? extends ServiceManager.Service>> set = map.get(INetReq.class);
      if (set == null) {
        set = SetsKt.mutableSetOf();
        map.put(INetReq.class, set);
      }
      Pair<Class<INetReq>, Set<Class<? extends ServiceManager.Service>>> entry = TuplesKt.to(INetReq.class,
          SetsKt.plus(set, IPayNetReqDefaultImpl.class));
      map.put(entry.getFirst(), entry.getSecond());
    }
    {
      // In this map the IPayment set holds only GenericPayment. The Alipay and WeChat factories
      // each return their own separate map keyed by IPayment as well.
      Set<Class<? extends ServiceManager.Service>> set = map.get(IPayment.class);
      if (set == null) {
        set = SetsKt.mutableSetOf();
        map.put(IPayment.class, set);
      }
      Pair<Class<IPayment>, Set<Class<? extends ServiceManager.Service>>> entry = TuplesKt.to(IPayment.class,
          SetsKt.plus(set, GenericPayment.class));
      map.put(entry.getFirst(), entry.getSecond());
    }
    return map;
  }
}
