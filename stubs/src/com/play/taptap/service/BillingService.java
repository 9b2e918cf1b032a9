// Stand-in for the store client's licence service interface (an AIDL binder in the client): it always refuses the licence.
package com.play.taptap.service;

import android.os.IBinder;

public interface BillingService {
  /** The answer to every licence check: not licensed (0 would grant it). */
  int RESULT_NOT_LICENSED = 1;

  void checkLicense(int checkType, String packageName, int wakeUp, BillingCallback.ResultCallback callback);

  abstract class Stub {
    /** The bound service: whatever it is asked, it answers RESULT_NOT_LICENSED. */
    public static BillingService asInterface(IBinder binder) {
      if (binder == null) return null;
      return (checkType, packageName, wakeUp, callback) -> callback.onResultBack(RESULT_NOT_LICENSED);
    }
  }
}
