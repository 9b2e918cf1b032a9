/*
 * The listener that TapTapLicense.registerLicenseCallback takes. The engine bridge wraps its own
 * callback in one.
 */
package com.taptap.sdk.license;

/**
 * Receives the outcome of a licence check: called once the player is found to own the game.
 */
public interface TapTapLicenseCallback {
  void onLicenseSuccess();
}
