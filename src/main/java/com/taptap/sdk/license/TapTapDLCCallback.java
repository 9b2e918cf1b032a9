package com.taptap.sdk.license;

import java.util.HashMap;

/**
 * Receives DLC query and purchase outcomes, both with a statusCode error code.
 */
public interface TapTapDLCCallback {
  /**
   * 查询 DLC 的结果
   *
   * @param statusCode 错误码
   * @param skuResults key 为查询的 DLC 的 skuId，value 为该 DLC 的状态
   */
  void onQueryResult(int statusCode, HashMap<String, Integer> skuResults);

  /**
   * 购买 DLC 的结果
   *
   * @param skuId 购买的 DLC 的 skuId
   * @param statusCode 错误码
   */
  void onPurchaseResult(String skuId, int statusCode);
}
