/*
 * Registers AlipayCNPayment as an implementation of IPayment. The returned map has one entry whose
 * set holds only that class.
 */
package com.taptap.sdk.services;

import com.taptap.payment.alipaycn.AlipayCNPayment;
import com.taptap.payment.protocol.IPayment;
import com.taptap.sdk.servicemanager.ServiceManager;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.SetsKt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Third_party_payment_alipaycn_ServiceFactory {
  public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
    Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> map = new LinkedHashMap<>();
    {
      // The lookup on the fresh map is null, so an empty set is put first and then replaced by a
      // new set containing AlipayCNPayment.
      Set<Class<? extends ServiceManager.Service>> set = map.get(IPayment.class);
      if (set == null) {
        set = SetsKt.mutableSetOf();
        map.put(IPayment.class, set);
      }
      Pair<Class<IPayment>, Set<Class<? extends ServiceManager.Service>>> entry = TuplesKt.to(IPayment.class,
          SetsKt.plus(set, AlipayCNPayment.class));
      map.put(entry.getFirst(), entry.getSecond());
    }
    return map;
  }
}
