package com.taptap.sdk.license.billingservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.taptap.sdk.kit.internal.TapLogger;
import com.taptap.sdk.license.internal.TapLicenseInternal;

public final class CNIabService extends AbsIabService {
  private final Activity activity;

  public CNIabService(Activity activity) {
    super(activity);
    this.activity = activity;
  }

  /** Prefers the pad client when it is installed. */
  @Override
  public String getPackageName() {
    // If the pad package is not installed, getPackageInfo throws, and the catch returns the
    // default "com.taptap". A null activity skips the lookup and also gives the default.
    try {
      String packageName = "com.taptap";
      Activity activity = this.activity;
      PackageManager pm = activity != null ? activity.getPackageManager() : null;
      if (pm != null) {
        if (pm.getPackageInfo("com.taptap.pad", 0) != null) {
          packageName = "com.taptap.pad";
        }
      }
      return packageName;
    } catch (Throwable ignore) {
      return "com.taptap";
    }
  }

  @Override
  @SuppressLint("IntentWithNullActionLaunch")
  public void openTapTap() {
    try {
      String uriString;
      if (TapLicenseInternal.INSTANCE.isTestEnvironment()) {
        StringBuilder builder = new StringBuilder();
        builder.append("taptap://taptap.com/app?identifier=");
        Activity activity = this.activity;
        builder.append(activity != null ? activity.getPackageName() : null);
        builder.append("&license=yes&tap_sdk_test_mode=1");
        uriString = builder.toString();
      } else {
        StringBuilder builder = new StringBuilder();
        builder.append("taptap://taptap.com/app?identifier=");
        Activity activity = this.activity;
        builder.append(activity != null ? activity.getPackageName() : null);
        builder.append("&license=yes");
        uriString = builder.toString();
      }

      Intent intent = new Intent();
      intent.setData(Uri.parse(uriString));
      // The intent is pinned to the chosen client package, so if that client is not installed
      // startActivity throws, and the catch below opens the web page instead.
      intent.setPackage(this.getPackageName());
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      TapLogger.logi(
          "TapLicense",
          "try openTapTap: package="
              + (activity != null ? activity.getPackageName() : null)
              + ", service=CN, uri="
              + uriString);
      // With a null activity nothing is started and the fallback is not reached, so the call
      // returns after only the log line.
      if (activity != null) {
        activity.startActivity(intent);
      }
    } catch (Throwable error) {
      // Fall back to the TapTap mobile web page
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("https://www.taptap.com/mobile"));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Activity activity = this.activity;
      if (activity != null) {
        activity.startActivity(intent);
      }
      TapLogger.loge("TapLicense", "try openTapTap fail: cause=" + error.getMessage(), error);
    }
  }
}
