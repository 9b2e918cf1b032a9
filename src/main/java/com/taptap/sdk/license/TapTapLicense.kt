/*
 * Exposes the license and DLC entry points as static methods that Java callers can reach. Each
 * method first asks TapSdkChecker.checkInitialize() and returns silently when that is false.
 * Otherwise it forwards its arguments unchanged to TapLicenseInternal, which does the work and
 * reports results through the callbacks registered here.
 */
package com.taptap.sdk.license

import android.app.Activity

import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.license.internal.TapLicenseInternal

object TapTapLicense {

    /**
     * 检测玩家是否拥有该产品。
     *
     * @param activity 上下文
     * @param directCheck 检测方式标记
     */
    @JvmStatic
    @JvmOverloads
    fun checkLicense(
        activity: Activity,
        directCheck: Boolean = false,
    ) {
        // Returning early means no callback fires for this call when the SDK is not initialized,
        // so the caller gets no result at all rather than an error.
        if (!TapSdkChecker.checkInitialize()) return
        TapLicenseInternal.checkLicense(activity, directCheck)
    }

    /**
     * 购买DLC。
     *
     * @param activity 上下文
     * @param skuId DLC id
     */
    @JvmStatic
    fun purchaseDLC(activity: Activity, skuId: String) {
        if (!TapSdkChecker.checkInitialize()) return
        TapLicenseInternal.purchaseDLC(activity, skuId)
    }

    /**
     * 查询玩家是否拥有 skuList 里的 DLC。
     *
     * @param activity 上下文
     * @param skuList 多个 DLC 的 id
     */
    @JvmStatic
    fun queryDLC(activity: Activity, skuList: List<String>) {
        if (!TapSdkChecker.checkInitialize()) return
        TapLicenseInternal.queryDLC(activity, skuList)
    }

    /**
     * 注册tap dlc购买回调监听
     */
    @JvmStatic
    fun registerDLCCallback(callback: TapTapDLCCallback) {
        if (!TapSdkChecker.checkInitialize()) return
        TapLicenseInternal.registerDLCCallback(callback)
    }

    /**
     * 注册tap 授权结果回调监听
     */
    @JvmStatic
    fun registerLicenseCallback(callback: TapTapLicenseCallback) {
        if (!TapSdkChecker.checkInitialize()) return
        TapLicenseInternal.registerLicenseCallback(callback)
    }

    /**
     * 设置测试环境
     */
    @JvmStatic
    fun setTestEnvironment(activity: Activity, isTestEnvironment: Boolean) {
        // Guarded like the other entries, so the environment flag cannot be set before
        // initialization has happened.
        if (!TapSdkChecker.checkInitialize()) return
        TapLicenseInternal.setTestEnvironment(activity, isTestEnvironment)
    }

}
