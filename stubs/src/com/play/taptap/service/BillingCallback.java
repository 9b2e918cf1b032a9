// Stand-in for the store client's licence-result callback interface.
package com.play.taptap.service;

public interface BillingCallback {
  void onResultBack(int responseCode);

  /** What a caller of BillingService.checkLicense implements. */
  abstract class ResultCallback implements BillingCallback {}
}
