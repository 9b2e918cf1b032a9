package com.taptap.sdk.services;

import com.taptap.payment.core.initializer.TapSDKManager;
import com.taptap.payment.core.net.impl.IPayNetReqDefaultImpl;
import com.taptap.payment.core.payments.GenericPayment;
import com.taptap.payment.protocol.INetReq;
import com.taptap.payment.protocol.IPayment;
import com.taptap.payment.protocol.ITapSDKManager;
import com.taptap.sdk.servicemanager.ServiceManager;

import i2.p_2;
import i2.v_2;

import j2.u0_2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Core_ServiceFactory {
  /**
   * Registers ITapSDKManager, INetReq and IPayment in separate blocks. The LinkedHashMap returns
   * them in that insertion order.
   */
  public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
    Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> map = new LinkedHashMap<>();
    {
      // Any set already stored under the key is passed into the new entry, so a repeated key
      // reuses it.
      Set<Class<? extends ServiceManager.Service>> set = map.get(ITapSDKManager.class);
      if (set == null) {
        set = u0_2.d();
        map.put(ITapSDKManager.class, set);
      }
      p_2<Class<ITapSDKManager>, Set<Class<? extends ServiceManager.Service>>> entry = v_2.a(ITapSDKManager.class,
          u0_2.i(set, TapSDKManager.class));
      map.put(entry.c(), entry.d());
    }
    {
      Set<Class<? extends ServiceManager.Service>> set = map.get(INetReq.class);
      if (set == null) {
        set = u0_2.d();
        map.put(INetReq.class, set);
      }
      p_2<Class<INetReq>, Set<Class<? extends ServiceManager.Service>>> entry = v_2.a(INetReq.class,
          u0_2.i(set, IPayNetReqDefaultImpl.class));
      map.put(entry.c(), entry.d());
    }
    {
      Set<Class<? extends ServiceManager.Service>> set = map.get(IPayment.class);
      if (set == null) {
        set = u0_2.d();
        map.put(IPayment.class, set);
      }
      // GenericPayment is the IPayment implementation here. The alipaycn and wechat factories put
      // others under IPayment in their own maps.
      p_2<Class<IPayment>, Set<Class<? extends ServiceManager.Service>>> entry = v_2.a(IPayment.class,
          u0_2.i(set, GenericPayment.class));
      map.put(entry.c(), entry.d());
    }
    return map;
  }
}
