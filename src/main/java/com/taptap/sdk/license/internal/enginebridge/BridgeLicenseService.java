/*
 * Lists the license calls a game engine can make through the engine bridge. Each call is exposed
 * under the name given in its method annotation, and annotated parameters are matched by the given
 * key, such as testEnv, skuList or skuId. License and DLC results do not come back as return
 * values. They reach the engine through callbacks registered with the two register methods.
 */
package com.taptap.sdk.license.internal.enginebridge;

import android.app.Activity;

import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;
import com.taptap.sdk.kit.internal.enginebridge.IEngineBridgeService;
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeMethod;
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeParams;
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeService;

@EngineBridgeService(value = "BridgeLicenseService")
public interface BridgeLicenseService extends IEngineBridgeService  {

  /**
   * 设置测试环境
   * @param isTest 是否为测试环境
   */
  @EngineBridgeMethod("setTestEnvironment")
  void setTestEnvironment(Activity activity, @EngineBridgeParams("testEnv")boolean isTest);

  /**
   * Takes the sku ids to look up as an array under the skuList key.
   */
  @EngineBridgeMethod("queryDLC")
  void queryDLC(Activity mainActivity, @EngineBridgeParams("skuList") String[] skuList);

  @EngineBridgeMethod("purchaseDLC")
  void purchaseDLC(Activity mainActivity, @EngineBridgeParams("skuId") String skuId);

  /**
   * The ordinary and the forcible license checks are separate bridge methods, and each takes only
   * the activity.
   */
  @EngineBridgeMethod("checkLicense")
  void checkLicense(Activity activity);
  @EngineBridgeMethod("checkLicenseForcibly")
  void checkLicenseForcibly(Activity activity);

    @EngineBridgeMethod("registerLicenseCallback")
  void registerLicenseCallback(EngineBridgeCallback callback);

  @EngineBridgeMethod("registerDLCCallback")
  void registerDLCCallback(EngineBridgeCallback callback);

}
