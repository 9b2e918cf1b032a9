package com.taptap.sdk.license.billingservice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.taptap.sdk.kit.internal.TapLogger;

public final class GlobalIabService extends AbsIabService {
  private final Activity activity;

  public GlobalIabService(Activity activity) {
    super(activity);
    this.activity = activity;
  }

  @Override
  public String getPackageName() {
    return "com.taptap.global";
  }

  @Override
  public void openTapTap() {
    try {
      StringBuilder builder = new StringBuilder();
      builder.append("tapglobal://taptap.tw/app?identifier=");
      Activity activity = this.activity;
      builder.append(activity != null ? activity.getPackageName() : null);
      builder.append("&license=yes");
      String uriString = builder.toString();
      Intent intent = new Intent();
      intent.setData(Uri.parse(uriString));
      // With the package pinned, a missing global client makes startActivity throw, which sends
      // control to the browser fallback.
      intent.setPackage(this.getPackageName());
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
