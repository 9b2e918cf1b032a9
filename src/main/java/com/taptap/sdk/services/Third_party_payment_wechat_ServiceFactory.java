package com.taptap.sdk.services;

import com.taptap.payment.protocol.IPayment;
import com.taptap.payment.wechat.WechatPayment;
import com.taptap.sdk.servicemanager.ServiceManager;

import i2.p_2;
import i2.v_2;

import j2.u0_2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Third_party_payment_wechat_ServiceFactory {
  /**
   * Returns its own map whose only IPayment entry is WechatPayment. Core_ServiceFactory uses the
   * same key for GenericPayment.
   */
  public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
    Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> map = new LinkedHashMap<>();
    {
      Set<Class<? extends ServiceManager.Service>> set = map.get(IPayment.class);
      if (set == null) {
        set = u0_2.d();
        map.put(IPayment.class, set);
      }
      p_2<Class<IPayment>, Set<Class<? extends ServiceManager.Service>>> entry = v_2.a(IPayment.class,
          u0_2.i(set, WechatPayment.class));
      map.put(entry.c(), entry.d());
    }
    return map;
  }
}
