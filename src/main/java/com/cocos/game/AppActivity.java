/*
 * Connects a Cocos game's script layer to TapTap login, compliance, sharing and in-app purchase,
 * to TT mediation reward-video ads, and to an OAID device identifier. Script events arrive through
 * the JsbBridge callback set in onCreate and are dispatched by name to public handler methods,
 * which reply with a JSON object holding a "status" flag, sent back through JsbBridge.sendToScript
 * and mostly under the same event name. tapTabInit must run before the payment and ad handlers,
 * because it builds tapTapIAP and starts the ad SDK whose success sets videoCanLoad. A purchase
 * runs tapTapPay, then queryProductAndLaunchPayment, then launchBillingFlow, then
 * handlePurchaseResult, while isInPayId holds the product in flight so that onResume can recover
 * an unfinished order. Device-id requests share one background OAID fetch coordinated through
 * syncLock, and activity lifecycle callbacks are forwarded to SDKWrapper.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridge;
import com.cocos.service.SDKWrapper;
import com.taptap.payment.iap.api.BillingFlowParams;
import com.taptap.payment.iap.api.FinishPurchaseParams;
import com.taptap.payment.iap.api.FinishPurchaseResponseListener;
import com.taptap.payment.iap.api.ProductDetailsResponseListener;
import com.taptap.payment.iap.api.PurchaseUpdatedListener;
import com.taptap.payment.iap.api.PurchasesResponseListener;
import com.taptap.payment.iap.api.QueryProductDetailsParams;
import com.taptap.payment.iap.api.TapTapIAP;
import com.taptap.payment.iap.api.bean.ProductDetails;
import com.taptap.payment.iap.api.bean.Purchase;
import com.taptap.payment.protocol.bean.TapPaymentResponseCode;
import com.taptap.payment.protocol.bean.TapPaymentResult;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.bean.CheckPaymentResult;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.share.TapTapShareBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlinx.serialization.json.JsonElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends CocosActivity {
    /**
     * Stays null until tapTabInit builds it. The pay, product-list and unfinished-order handlers
     * dereference it inside their try blocks, so a call made before init ends in their catch and a
     * failure reply; a second tapTabInit replaces the client.
     */
    TapTapIAP tapTapIAP = null;
    /**
     * Product id of the payment now in flight. tapTapPay sets it, and every failure reply on the
     * pay path clears it, as does handlePurchaseResult on entry. While it is non-null, onResume
     * searches the unfinished purchases for this product.
     */
    String isInPayId = null;
    /**
     * Cached OAID. Only the executor task writes it, and only with a non-empty value, so once set
     * it keeps answering later requests without a new fetch.
     */
    private volatile String deviceId = null;
    /**
     * Guards isFetching and pendingCallbacks; the executor task takes it too, so queuing a reply
     * and draining the queue never interleave.
     */
    private final Object syncLock = new Object();
    /**
     * True while one getOAID call is running on the executor; callers that arrive in that time
     * only queue a reply.
     */
    private boolean isFetching = false;
    /**
     * Replies waiting for the current fetch; they are drained and cleared under syncLock when it
     * ends.
     */
    private final List<Runnable> pendingCallbacks = new ArrayList<>();
    /**
     * A single thread, so at most one blocking getOAID call runs at once and the main thread never
     * waits on it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set by the ad SDK's start success callback and never reset here; tapTabVideoAd refuses to
     * load an ad while it is false.
     */
    boolean videoCanLoad = false;

    /**
     * Ad SDK config with mediation and debug output on and multi-process support off; the privacy
     * switches come from getTTCustomController.
     */
    private TTAdConfig buildConfig(Context context, String appId ,String appName) {
        return new TTAdConfig.Builder()
                .appId(appId)
                .appName(appName)
                .useMediation(true)
                .debug(true)
                .themeStatus(0)
                .supportMultiProcess(false)
                .customController(getTTCustomController())
                .build();
    }

    /**
     * Turns a JSON array of ids into "inapp" query entries, trimming each id and skipping blank or
     * missing ones. Example: ["gem_1", "  ", " gem_2 "] yields two products, gem_1 and gem_2; an
     * all-blank array yields an empty list, which tapTapGetProductList rejects before querying.
     */
    private List<QueryProductDetailsParams.Product> buildProductList(JSONArray productIdList) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (int i = 0; i < productIdList.length(); i++) {
            String productId = productIdList.optString(i, "").trim();
            if (productId.isEmpty()) {
                continue;
            }
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType("inapp")
                            .build()
            );
        }
        return productList;
    }

    /**
     * Slot for a reward video with the given code id; orientation 1 is marked as portrait and
     * mediation plays with sound on.
     */
    private AdSlot buildRewardAdSlot(String codeId) {
        return new AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(1) // 竖屏
                .setMediationAdSlot(new MediationAdSlot.Builder().setMuted(false).build())
                .build();

    }
    /**
     * All four keys are required: getString throws JSONException when one is missing, and
     * tapTabInit turns that into a failure reply. Region maps "0" to 0 and any other value to 1,
     * so "0" gives 0 while "1" or "2" give 1; logging is on only when debug is exactly "1".
     */
    private TapTapSdkOptions createTapSdkOptions(JSONObject jsonObject) throws JSONException {
        String clientId = jsonObject.getString("clientId");
        String clientToken = jsonObject.getString("clientToken");
        String regionValue = jsonObject.getString("region");
        String debugValue = jsonObject.getString("debug");

        boolean  enableLog = "1".equals(debugValue);
        int region = !"0".equals(regionValue) ? 1 : 0;
        TapTapSdkOptions tapTapSdkOptions = new TapTapSdkOptions(clientId, clientToken, region);
        tapTapSdkOptions.setEnableLog(enableLog);
        return tapTapSdkOptions;
    }

    /**
     * Privacy controller for the ad SDK: every device-data permission it is asked about returns
     * false. Its mediation privacy config leaves personalised ads unlimited, turns programmatic
     * recommendation on and returns an empty custom app list.
     */
    private TTCustomController getTTCustomController() {
        return new TTCustomController() {
            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public boolean isCanUseWifiState() {
                return false;
            }

            @Override
            public boolean alist() {
                return false;
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return false;
            }

            @Override
            public boolean isCanUseAndroidId() {
                return false;
            }

            @Override
            public boolean isCanUsePermissionRecordAudio() {
                return false;
            }

            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                return new MediationPrivacyConfig() {
                    @Override
                    public boolean isLimitPersonalAds() {
                        return false;
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        return true;
                    }

                    @Override
                    public List getCustomAppList() {
                        return new LinkedList();
                    }
                };
            }
        };
    }



    /**
     * Shared by the live pay flow and order recovery. eventName is the script event that receives
     * the reply. The purchase is finished first, and orderId and purchaseToken are sent only after
     * the finish call reports OK.
     */
    private void handlePurchaseResult(String eventName, TapPaymentResult result,Purchase purchase) {
        // Cleared first so that a tapTapCheckPay run from onResume during the finish call finds no
        // product to recover and does not submit the same purchase a second time.
        isInPayId = null;
        Log.e("IAP" ,"handlePurchaseResult 1 queryProductAndLaunchPayment " + result.getResponseCode() + " " + result.getDebugMessage());
        // The finish call happens only for an OK result that carries a purchase. A cancel, an
        // error or a missing purchase goes straight to the failure reply in the else branch.
        if (result.getResponseCode() == TapPaymentResponseCode.OK && purchase != null) {
            FinishPurchaseParams params = FinishPurchaseParams.newBuilder()
                            .setId(purchase.getOrderId())
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            tapTapIAP.finishPurchaseAsync(params, new FinishPurchaseResponseListener() {
                    @Override
                    public void onFinishPurchaseResponse(TapPaymentResult result, @Nullable Purchase purchase) {
                        Log.e("IAP" ,"handlePurchaseResult 2 queryProductAndLaunchPayment "+  result.getResponseCode() + " " + result.getDebugMessage());
                        // This result and purchase are the finish callback's own parameters, which
                        // shadow the outer ones, so the orderId and purchaseToken sent to the
                        // script come from the finish response.
                        if(result.getResponseCode() == TapPaymentResponseCode.OK){
                            try {
                                JSONObject json = new JSONObject();
                                json.put("status", true);
                                json.put("orderId", purchase.getOrderId());
                                json.put("purchaseToken", purchase.getPurchaseToken());
                                toJs(eventName, json);
                            } catch (Exception e) {
                                Log.e("IAP", eventName + " JSON error: " + e.getMessage());
                                sendResultToJs(eventName, false, e.getMessage());
                            }
                        }else {
                            // A failed finish is reported as "pay fail" on the same event, even
                            // though the purchase step itself returned OK.
                            sendResultToJs(eventName, false, "pay fail");
                        }
                    }
                });
        }else{
            sendResultToJs(eventName, false, "result failed handlePurchaseResult " + result.getResponseCode());
        }
    }

    /**
     * init must come before start. On fail nothing is reported and videoCanLoad stays false, so
     * every later ad request gets an immediate error reply from tapTabVideoAd.
     */
    private void initMediationAdSdk(Context context, String appId ,String appName) {
        Log.e("IAP", "initMediationAdSdk: "+appId+" "+appName);
        TTAdSdk.init(context, buildConfig(context, appId, appName));
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                videoCanLoad = true;
            }

            @Override
            public void fail(int code, String message) {

            }
        });
    }

    private void launchBillingFlow(ProductDetails productDetails, String uuid) {

        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build();

        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParams(productDetailsParams)
                .setObfuscatedAccountId(uuid)
                .build();

        TapPaymentResult result = tapTapIAP.launchBillingFlow(AppActivity.this, params, new PurchaseUpdatedListener() {
            @Override
            public void onPurchaseUpdated(TapPaymentResult result, @Nullable Purchase purchase) {
                String orderId = "";
                if(purchase != null){
                    orderId = purchase.getOrderId();
                }
                Log.e("IAP","PurchaseUpdatedListener onPurchaseUpdated " + result.getResponseCode() + " " + result.getDebugMessage() + " uuid:" +uuid+" orderId: " + orderId);
                  // Every update, including a cancel or error with a null purchase, goes through
                  // handlePurchaseResult, which gives the script exactly one tapTapPay reply for
                  // it.
                  handlePurchaseResult("tapTapPay" , result,purchase);
            }
        });

        Log.e("IAP","launchBillingFlow queryProductAndLaunchPayment " + productDetails.getProductId() + " " + productDetails.getName() + " " + productDetails.getDescription() + " " + result.getResponseCode() + " " + result.getDebugMessage());

        // Only a launch failure is handled here; on OK the listener supplies the reply. Clearing
        // isInPayId stops onResume from searching for an order that was never started.
        if(result.getResponseCode() != TapPaymentResponseCode.OK){
            isInPayId = null;
            sendResultToJs("tapTapPay", false, "result failed launchBillingFlow " + result.getResponseCode());
        }
    }

    /**
     * Loads a reward video and shows it only from the cached callback that carries the ad object.
     * onRewardVideoAdLoad and the no-argument cached callback just log, and a load error replies
     * with an error flag set.
     */
    private void loadRewardAd( Activity activity ,String  codeId) {

        Log.e("IAP", "tapTabVideoAd loadRewardAd show" );
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        mTTAdNative.loadRewardVideoAd(buildRewardAdSlot(codeId), new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("IAP", "tapTabVideoAd loadRewardAd onError" );
                backVideo(false , true);
            }

            @Override
            public void onRewardVideoCached() {
                Log.e("IAP", "tapTabVideoAd loadRewardAd onRewardVideoCached" );
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                Log.e("IAP", "tapTabVideoAd loadRewardAd onRewardVideoAdLoad" );
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
                Log.e("IAP", "tapTabVideoAd loadRewardAd onRewardVideoCached" );
                showRewardAd(activity,ttRewardVideoAd);
            }
        });

    }

    /**
     * Queries the single "inapp" product and hands the first returned detail to launchBillingFlow.
     * A non-OK result, a null list or an empty list ends the pay attempt with a failure reply and
     * clears isInPayId.
     */
    private void queryProductAndLaunchPayment(String productId ,String uuid) {

        List<QueryProductDetailsParams.Product> productList = Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType("inapp")
                        .build()
        );

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        tapTapIAP.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(TapPaymentResult result, @Nullable List<ProductDetails> productDetails, @Nullable List<String> list) {
                Log.e("IAP","tapTapGetProductList queryProductAndLaunchPayment " + result.getResponseCode() + " " + result.getDebugMessage());
                if(result.getResponseCode() == TapPaymentResponseCode.OK && productDetails != null && !productDetails.isEmpty()){
                    launchBillingFlow(productDetails.get(0),uuid);
                }else{
                    isInPayId = null;
                    sendResultToJs("tapTapPay", false, "result failed queryProductAndLaunchPayment " + result.getResponseCode());
                }

            }
        });
    }

    /**
     * Posts to the main looper because it is called both from the caller's thread and from the
     * executor thread. The reply always uses event tapTapGetDeviceId, with an empty string in
     * place of a null id.
     */
    private void sendDeviceIdToJS(boolean status, String deviceId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("status", status);
                json.put("deviceId", deviceId != null ? deviceId : "");
                toJs("tapTapGetDeviceId", json);
            } catch (Exception e) {
                Log.e("IAP", "sendDeviceIdToJS error: " + e.getMessage());
            }
        });
    }

    /**
     * Standard {status, message} reply; a JSON failure is only logged, so the script then receives
     * nothing for this event.
     */
    private void sendResultToJs(String eventName, boolean status, String message) {

        try {
            JSONObject result = new JSONObject();
            result.put("status", status);
            result.put("message", message);
            toJs(eventName, result);
        } catch (Exception e) {
            Log.e("IAP", "Failed to send result to JS : " + e.getMessage());
        }
    }

    /**
     * Attaches the interaction listener before showing the ad, so no callback is missed. Replies
     * go out on reward arrival (status equals isRewardValid), on skip and on close (status false)
     * and on video error (isError true), so one viewing can produce several tapTabVideoAd replies,
     * for example true on reward and then false on close. A null activity or ad only logs and
     * sends no reply.
     */
    private void showRewardAd( Activity activity , TTRewardVideoAd ttRewardVideoAd) {
        if(activity != null && ttRewardVideoAd != null){
            ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.e("IAP", "tapTabVideoAd showRewardAd onAdShow" );
                    MediationBaseManager mediationManager = ttRewardVideoAd.getMediationManager();
                    if (mediationManager != null) {
                        MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                        if (showEcpm != null) {
                            showEcpm.getEcpm(); // 获取 eCPM
                            showEcpm.getSdkName(); // 获取平台名称
                            showEcpm.getSlotId(); // 获取代码位id
                        }
                    }

                }

                @Override
                public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                    Log.e("IAP", "tapTabVideoAd loadRewardAd onRewardArrived" );
                    backVideo(isRewardValid , false);
                }

                @Override
                public void onSkippedVideo() {
                    Log.e("IAP", "tapTabVideoAd loadRewardAd onSkippedVideo" );
                    backVideo(false , false);
                }

                @Override
                public void onVideoComplete() {
                    Log.e("IAP", "tapTabVideoAd showRewardAd onVideoComplete" );
                }

                @Override
                public void onVideoError() {
                    Log.e("IAP", "tapTabVideoAd showRewardAd onVideoError" );
                    backVideo(false , true);
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                    Log.e("IAP", "tapTabVideoAd loadRewardAd onRewardVerify" );
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.e("IAP", "tapTabVideoAd showRewardAd onAdVideoBarClick" );
                }

                @Override
                public void onAdClose() {
                    Log.e("IAP", "tapTabVideoAd showRewardAd onAdClose" );
                    backVideo(false , false);
                }
            });
            Log.e("IAP", "tapTabVideoAd loadRewardAd show" );
            ttRewardVideoAd.showRewardVideoAd(activity);

        }else{
            Log.e("IAP", "tapTabVideoAd showRewardAd empty" );
        }

    }

    /**
     * Serialises the object and sends it under the event name; a bridge failure is logged and not
     * rethrown, so callers never see it.
     */
    private void toJs(String eventName, JSONObject json) {
        try {
            JsbBridge.sendToScript(eventName, json.toString());
        } catch (Exception e) {
            Log.e("IAP", "Failed to send data to JS: " + eventName + e.getMessage() );
        }
    }

    /**
     * Reply shape for every ad outcome, {status, isError}. Example: a load error sends status
     * false with isError true, and a skipped video sends false with false.
     */
    public void backVideo(boolean status, boolean isError) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", status);
            json.put("isError", isError);
            toJs("tapTabVideoAd", json);
        } catch (Exception ignored) { }
    }

    /**
     * Replies on tapTabLoginStatus with openId, avatar and name when an account exists, or with
     * status false alone. An exception is reported under the separate event name checkLogin.
     */
    public void checkLogin() {
        try {
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            JSONObject json = new JSONObject();
            if(account == null){
                json.put("status", false);
            }else{
                json.put("status", true);
                json.put("openId", account.getOpenId());
                json.put("avatar", account.getAvatar());
                json.put("name", account.getName());
            }

            toJs("tapTabLoginStatus", json);
        } catch (Exception e) {
            sendResultToJs("checkLogin", false, e.getMessage());
        }
    }

    /**
     * Blocks for up to six seconds, which is why it runs only on the executor thread. It returns
     * the OAID only when no error was recorded, and null for a failed certificate, an unexpected
     * init code, an empty id, a timeout or an interrupt.
     */
    public String getOAID(Context context) {
        // The native library is loaded before any MdidSdkHelper call.
        System.loadLibrary("msaoaidsec");

        // One count, so the first countDown from the callback, from the init-code check or from
        // the failure branch releases await.
        CountDownLatch latch = new CountDownLatch(1);
        // Single-element arrays let the anonymous listener write results that this method reads
        // after await returns.
        final String[] oaid = {null};
        final String[] error = {null};

        // The certificate text comes from an asset file; if it is rejected the method returns at
        // once without waiting.
        if (!MdidSdkHelper.InitCert(context, loadPemFromAssetFile(context, "com.chujing.kbxj.cert.pem"))) {
            Log.e("IAP", "MdidSdkHelper InitCert fail");
            return null;
        }

        int result = MdidSdkHelper.InitSdk(context, true, true , false, false, new IIdentifierListener() {
            @Override
            public void onSupport(IdSupplier idSupplier) {
                Log.e("IAP", "MdidSdkHelper onSupport" );
                try {
                    // A supplier with an empty id records an error, so the method returns null
                    // even though the callback ran.
                    if (idSupplier != null) {
                        String id = idSupplier.getOAID();
                        if (id == null || id.isEmpty()) {
                            error[0] = "OAID is empty";
                        } else {
                            oaid[0] = id;
                            Log.e("IAP", "MdidSdkHelper onSupport oaid: " + id);
                        }
                    } else {
                        error[0] = "Device not support OAID";
                        latch.countDown();
                    }
                } catch (Exception e) {
                    error[0] = e.getMessage();
                } finally {
                    latch.countDown();
                }
            }
        });

        // Any return code other than these two counts as an immediate failure. The error is
        // recorded and the latch released, so await returns at once instead of waiting the full
        // six seconds.
        if (result != 1008610 && result != 1008614) {
            error[0] = "Init error: " + result;
            latch.countDown();
            Log.e("IAP", "MdidSdkHelper 1 ："+ result + " " + error[0]);
        }

        try {
            // On timeout the callback may still run later, but it only writes to local arrays that
            // nothing reads once this method has returned.
            if (!latch.await(6, TimeUnit.SECONDS)) {
                error[0] = "Timeout";
                Log.e("IAP", "MdidSdkHelper 2 ："+ result + " " + error[0]);
            }
        } catch (InterruptedException e) {
            error[0] = "Interrupted";
            Log.e("IAP", "MdidSdkHelper 3 ："+ result + " " + error[0]);
        }

        if (error[0] == null) {
            return oaid[0];
        } else {
            Log.e("IAP", "Failed to get OAID: " + error[0]);
            return null;
        }
    }

    /**
     * Reads the asset line by line and appends '\n' after each line, so two lines "a" and "b" give
     * "a\nb\n". An IOException is logged and an empty string returned.
     */
    public String loadPemFromAssetFile(Context context, String str ) {
        String content = "";
        try {
            InputStream inputStream = context.getAssets().open(str);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder stringBuilder = new StringBuilder();

            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
            content = stringBuilder.toString();
            Log.e("IAP", str + " " + content.length());
        } catch (IOException e) {
            Log.e("IAP", "loadPemFromAssetFile failed");
        }
        return content;
    }

    /**
     * Each lifecycle override forwards the event to SDKWrapper; some call super first and others
     * forward first, and each keeps its own order.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Registers the single script bridge callback. SDKWrapper is initialised right after
     * super.onCreate, before any forwarded lifecycle event, and the screen is kept on while this
     * activity is visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SDKWrapper.shared().init(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String eventName, String message) {

                // The checks are independent ifs on the raw event name. An unknown name matches
                // none and gets no reply, and each handler parses the message itself.
                if(eventName.equals("tapTabInit")){
                    tapTabInit(message);
                }
                if(eventName.equals("tapTapGetDeviceId")){
                    tapTapGetDeviceId();
                }
                if(eventName.equals("tapTabLogin")){
                    tapTabLogin();
                }
                if(eventName.equals("tapTabLoginStatus")){
                    tapTabLoginStatus();
                }
                if(eventName.equals("tapTapShare")){
                    tapTapShare(message);
                }
                if(eventName.equals("tapTabVideoAd")){
                    tapTabVideoAd(message);
                }
                if(eventName.equals("tapTapGetProductList")){
                    tapTapGetProductList(message);
                }
                if(eventName.equals("tapTapPay")){
                    tapTapPay(message);
                }
                if(eventName.equals("tapTapNoDoneOrder")){
                    tapTapNoDoneOrder(message);
                }
                if(eventName.equals("tapTapCheckPayment")){
                    tapTapCheckPayment(message);
                }
                if(eventName.equals("tapTapSubmitPayment")){
                    tapTapSubmitPayment(message);
                }
                if(eventName.equals("outGame")){
                    outGame();
                }

            }

        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // SDKWrapper is torn down only when this activity is the root of its task.
        if (!isTaskRoot()) {
            return;
        }

        SDKWrapper.shared().onDestroy();

    }

    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.shared().onPause();
    }

    /**
     * When any requested permission is QUERY_ALL_PACKAGES, the method returns without calling
     * super, so the result is not passed on for the whole request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        for (String permission : permissions) {
            if (permission.equals("android.permission.QUERY_ALL_PACKAGES")) {
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.shared().onRestart();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs on every resume, including a return from the payment screen, so a purchase whose
     * listener reply has not arrived can still be recovered through tapTapCheckPay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.shared().onResume();
        tapTapCheckPay();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.shared().onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.shared().onStop();
    }

    /**
     * Closing the activity is the only action; no reply is sent for outGame.
     */
    public void outGame() {
        finish();
    }

    /**
     * Asks the script to restart the game; the only caller here is the compliance callback branch
     * logged as SWITCH_ACCOUNT.
     */
    public void restartCocos(){
        try {
            JSONObject json = new JSONObject();
            json.put("status", true);
            toJs("restartCocos", json);
        } catch (Exception e) {
            sendResultToJs("restartCocos", false, e.getMessage());
        }
    }

    /**
     * Initialises the TapTap SDK, builds the IAP client, then starts the ad SDK, and replies
     * status true only when all three steps return without throwing. A missing TTAdId or TTAdName
     * fails after the TapTap SDK and tapTapIAP are already set up, so a failure reply does not
     * mean that nothing was initialised.
     */
    public void tapTabInit(String message) {

        try {

            JSONObject jsonObject = new JSONObject(message);
            TapTapSdkOptions tapTapSdkOptions = createTapSdkOptions(jsonObject);
            TapTapSdk.init(this, tapTapSdkOptions, new TapTapComplianceOptions(
                    true,
                    true
            ));

            tapTapIAP = TapTapIAP.newBuilder().build();

            String adAppId = jsonObject.getString("TTAdId");
            String adAppName = jsonObject.getString("TTAdName");
            initMediationAdSdk(this , adAppId,adAppName);

            JSONObject json = new JSONObject();
            json.put("status", true);
            // Success here means the ad SDK was asked to start; the start result arrives later and
            // only changes videoCanLoad.
            toJs("tapTabInit", json);
        } catch (Exception e) {
            Log.e("IAP" ,"tapTabInit error : "+  e.getMessage());
            sendResultToJs("tapTabInit", false, e.getMessage());
        }

    }

    /**
     * Requests the public_profile scope and both shows a toast and replies for success, cancel and
     * failure. The success reply carries no profile, which the script obtains through
     * tapTabLoginStatus.
     */
    public void tapTabLogin() {

        TapTapLogin.loginWithScopes(this, new String[]{"public_profile"}, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount tapTapAccount) {
                Toast.makeText(AppActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                sendResultToJs("tapTabLogin", true, "Login success");
            }

            @Override
            public void onCancel() {
                Toast.makeText(AppActivity.this, "登录取消", Toast.LENGTH_SHORT).show();
                sendResultToJs("tapTabLogin", false, "Login canceled");
            }

            @Override
            public void onFail(TapTapException tapTapException) {
                Toast.makeText(AppActivity.this, "登录失败: " + tapTapException.getMessage(), Toast.LENGTH_SHORT).show();
                sendResultToJs("tapTabLogin", false, tapTapException.getMessage());
            }

        });
    }

    /**
     * With an account present, the compliance callback is registered before startup so that the
     * result is caught; the reply then comes later from that callback, which calls checkLogin on
     * the branch logged as LOGIN_SUCCESS. With no account, status false is sent at once.
     */
    public void tapTabLoginStatus() {
        try {
            TapTapAccount currentTapAccount = TapTapLogin.getCurrentTapAccount();
            if(currentTapAccount != null){
                tapTapAccount();
                TapTapCompliance.startup(AppActivity.this,currentTapAccount.getUnionId() );
            }else {
                JSONObject json = new JSONObject();
                json.put("status", false);
                toJs("tapTabLoginStatus", json);
            }
        } catch (Exception e) {
            sendResultToJs("tapTabLoginStatus", false, e.getMessage());
        }
    }

    /**
     * Needs the TTAdVideo key; a missing key throws and a blank value or an unstarted ad SDK is
     * rejected, and both paths reply with status false and isError true.
     */
    public void tapTabVideoAd(String message){
        try {
            JSONObject jsonObject = new JSONObject(message);
            String codeId = jsonObject.getString("TTAdVideo");
            if (!videoCanLoad || codeId.isEmpty()) {
                Log.e("IAP", "tapTabVideoAd init error: " + videoCanLoad + " " +codeId );
                backVideo(false , true);
                return;
            }
            loadRewardAd(this , codeId);

        } catch (Exception e) {
            Log.e("IAP", "tapTabVideoAd error: " + e.getMessage());
            backVideo(false , true);
        }
    }

    /**
     * Registers the compliance result handler; tapTabLoginStatus calls it each time an account is
     * present, before compliance startup.
     */
    public void tapTapAccount() {
        // 注册实名认证回调
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map extra) {
                // 处理回调结果
                switch (code) {
                    // Only two branches act: the one logged as SWITCH_ACCOUNT exits compliance,
                    // logs out and asks the script to restart, and the one logged as LOGIN_SUCCESS
                    // sends the account through checkLogin. Every other code, including unlisted
                    // ones, is only logged.
                    case 1200:
                        Log.e("IAP", "tapTapAccount INVALID_CLIENT_OR_NETWORK_ERROR：" + code);
                        break;
                    case 1001:
                        Log.e("IAP", "tapTapAccount SWITCH_ACCOUNT：" + code);
                        TapTapCompliance.exit();
                        TapTapLogin.logout();
                        restartCocos();
                        break;
                    case 1030:
                        Log.e("IAP", "tapTapAccount PERIOD_RESTRICT：" + code);
                        break;
                    case 1050:
                        Log.e("IAP", "tapTapAccount DURATION_LIMIT：" + code);
                        break;
                    case 1000:
                        Log.e("IAP", "tapTapAccount EXITED：" + code);
                        break;
                    case 9002:
                        Log.e("IAP", "tapTapAccount REAL_NAME_STOP：" + code);
                        break;
                    case 1100:
                        Log.e("IAP", "tapTapAccount AGE_LIMIT：" + code);
                        break;
                    case 500:
                        Log.e("IAP", "tapTapAccount LOGIN_SUCCESS：" + code);
                        checkLogin();
                        break;
                    default:
                        Log.e("IAP", "tapTapAccount ：" + code);
                        break;
                }
            }
        });


    }

    /**
     * Runs from onResume and does nothing unless a payment is in flight. When an unfinished
     * purchase matches the product, it is finished through handlePurchaseResult on the tapTapPay
     * event; when none matches, no reply is sent and the listener path is left to answer.
     */
    public void tapTapCheckPay() {

        if(isInPayId != null){
            tapTapIAP.queryUnfinishedPurchaseAsync(new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(TapPaymentResult result, @Nullable List<Purchase> list) {
                    Log.e("IAP","tapTapCheckPay: onQueryPurchasesResponse " + result.getResponseCode() + " " + result.getDebugMessage());
                    Purchase purchase = null;
                    // A null list counts as empty, and with several matches the last one wins.
                    for (Purchase unfinished : list != null ? list : Collections.<Purchase>emptyList()) {
                        // isInPayId is read again inside the callback, because the purchase
                        // listener may have cleared it while the query was running.
                        if(isInPayId != null && isInPayId.equals(unfinished.getProductId())){
                            purchase  = unfinished;
                        }
                    }
                    if(purchase != null){
                        handlePurchaseResult("tapTapPay" , result,purchase);
                    }
                }
            });

        }
    }

    /**
     * Amount must be a positive int; getInt throws on a missing or non-numeric value and that
     * becomes a failure reply. The reply status follows checkPaymentResult.getStatus, and onCancel
     * sends no reply.
     */
    public void tapTapCheckPayment(String message) {

        try {
            JSONObject jsonObject = new JSONObject(message);
            int str = jsonObject.getInt("amount");
            if(str > 0){
                TapTapCompliance.checkPaymentLimit(this, str, new TapTapCallback<CheckPaymentResult>() {
                    @Override
                    public void onSuccess(CheckPaymentResult checkPaymentResult) {
                        String msg = "";
                        boolean is = true;
                        if(!checkPaymentResult.getStatus()){
                            is = false;
                            msg = "达到充值限制额度";
                        }

                        sendResultToJs("tapTapCheckPayment", is, msg);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFail(TapTapException tapTapException) {
                        sendResultToJs("tapTapCheckPayment", false, "充值限额查询失败");
                    }
                });
            }else {
                sendResultToJs("tapTapCheckPayment", false, "amount参数异常");
            }

        } catch (Exception e) {
            Log.e("IAP" ,"tapTapCheckPayment error : "+  e.getMessage());
            sendResultToJs("tapTapCheckPayment", false, e.getMessage());
        }

    }

    /**
     * Every call ends in exactly one tapTapGetDeviceId reply, either at once from the cache or
     * queued until the running fetch ends. Example: three calls before the first fetch finishes
     * start one fetch and queue three replies, which all report the same id or all report status
     * false.
     */
    public void tapTapGetDeviceId() {
        try {
            // This first read needs no lock because deviceId is volatile. The value is checked
            // again under syncLock before queuing, so a fetch that finishes between the two reads
            // is not missed.
            String deviceId = this.deviceId;
            if (deviceId != null) {
                sendDeviceIdToJS(true, deviceId);
            } else {
                synchronized (this.syncLock) {
                    deviceId = this.deviceId;
                    if (deviceId != null) {
                        sendDeviceIdToJS(true, deviceId);
                    } else {
                        // The queued reply reads deviceId only when it runs, so every caller
                        // waiting on one fetch gets that fetch's outcome.
                        this.pendingCallbacks.add(() -> {
                            sendDeviceIdToJS(this.deviceId != null, this.deviceId);
                        });
                        if (!this.isFetching) {
                            this.isFetching = true;
                            this.executor.execute(() -> {
                                // The blocking call runs outside syncLock, so other callers can
                                // still queue replies during the wait of up to six seconds.
                                String fetchedId = this.getOAID(this);
                                synchronized (this.syncLock) {
                                    // A failed or empty fetch leaves deviceId null and clears
                                    // isFetching, so the next request starts a new fetch.
                                    this.isFetching = false;
                                    if (fetchedId != null && !fetchedId.isEmpty()) {
                                        this.deviceId = fetchedId;
                                    }
                                    // The queued callbacks run while the lock is held, but each
                                    // one only posts to the main looper, so the lock is held only
                                    // briefly.
                                    Iterator<Runnable> iterator = this.pendingCallbacks.iterator();
                                    while (iterator.hasNext()) {
                                        Runnable callback = iterator.next();
                                        callback.run();
                                    }
                                    this.pendingCallbacks.clear();
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("IAP", "getDeviceId error: " + e.getMessage());
        }
    }

    /**
     * Status reflects only the query's response code, and the reply carries only the unavailable
     * product ids; the product details themselves are not forwarded.
     */
    public void tapTapGetProductList(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            JSONArray productIdList = jsonObject.getJSONArray("productIdList");
            List<QueryProductDetailsParams.Product> productList = buildProductList(productIdList);
            if (productList.isEmpty()) {
                sendResultToJs("tapTapGetProductList", false, "productIdList empty");
                return;
            }

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();
            tapTapIAP.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(TapPaymentResult result, @Nullable List<ProductDetails> productDetails, @Nullable List<String> list) {
                    Log.e("IAP" ,"tapTapGetProductList onProductDetailsResponse " + result.getResponseCode() + " " + result.getDebugMessage());
                    try {
                        JSONObject json = new JSONObject();
                        boolean status = result.getResponseCode() == TapPaymentResponseCode.OK;
                        json.put("status", status);
                        // JSONObject.put with a null value leaves the key out, so a null list
                        // results in a reply with no unavailableProductIds key.
                        json.put("unavailableProductIds", list == null ? null : new JSONArray(list));
                        toJs("tapTapGetProductList", json);
                    } catch (Exception e) {
                        Log.e("IAP", "tapTapGetProductList JSON error: " + e.getMessage());
                        sendResultToJs("tapTapGetProductList", false, e.getMessage());
                    }
                }

            });
        } catch (Exception e) {
            Log.e("IAP" ,"tapTapGetProductList error: "+  e.getMessage());
            sendResultToJs("tapTapGetProductList", false, e.getMessage());
        }
    }

    /**
     * Recovers an unfinished purchase by productId without needing isInPayId. handlePurchaseResult
     * still clears isInPayId, so recovering an order also stops onResume from tracking a live
     * payment.
     */
    public void tapTapNoDoneOrder(String message) {

        try {
            JSONObject jsonObject = new JSONObject(message);
            String productId = jsonObject.getString("productId");
            if(productId.isEmpty()) {
                sendResultToJs("tapTapNoDoneOrder", false, "productId");
            }else{

                tapTapIAP.queryUnfinishedPurchaseAsync(new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(TapPaymentResult result, @Nullable List<Purchase> list) {
                        Purchase purchase = null;
                        for (Purchase unfinished : list != null ? list : Collections.<Purchase>emptyList()) {
                            if(productId.equals(unfinished.getProductId())){
                                purchase  = unfinished;
                            }
                        }
                        if(purchase != null){
                            // The query result is passed as the purchase result, so a non-OK query
                            // that still lists a matching purchase ends in a failure reply and no
                            // finish call.
                            handlePurchaseResult("tapTapNoDoneOrder" , result,purchase);
                        }else {
                            sendResultToJs("tapTapNoDoneOrder", false, "tapTapNoDoneOrder order empty");
                        }
                    }
                });

            }
        } catch (Exception e) {
            Log.e("IAP" ,"tapTapNoDoneOrder error: "+  e.getMessage());
            sendResultToJs("tapTapNoDoneOrder", false, e.getMessage());
        }

    }

    /**
     * Both fields must be non-empty. isInPayId is set before the query so that onResume can
     * recover the order, and only one payment is tracked at a time: a second call overwrites the
     * product id.
     */
    public void tapTapPay(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String productId = jsonObject.getString("productId");
            String uuid = jsonObject.getString("uuid");
            if(productId.isEmpty() || uuid.isEmpty()) {
                sendResultToJs("tapTapPay", false, "Missing productId or uuid");
            }else{
                isInPayId = productId;
                queryProductAndLaunchPayment(productId,uuid);
            }
        } catch (Exception e) {
            isInPayId = null;
            Log.e("IAP" ,"tapTapPay error: "+  e.getMessage());
            sendResultToJs("tapTapPay", false, e.getMessage());
        }

    }

    /**
     * urlList must be present, since getJSONArray throws without it, but it may be empty, and
     * blank entries are skipped. Title, content, hashtagIds and groupIds must all be non-empty
     * before sharing is tried.
     */
    public void tapTapShare(String message) {

        try {
            JSONObject jsonObject = new JSONObject(message);
            String title = jsonObject.getString("title");
            String content = jsonObject.getString("content");
            String hashtagIds = jsonObject.getString("hashtagIds");
            String groupIds = jsonObject.getString("groupIds");
            JSONArray urlList = jsonObject.getJSONArray("urlList");
            ArrayList<Uri> footerImgUrlList = new ArrayList<>();
            for (int i = 0; i < urlList.length(); i++) {
                String trimmedString = urlList.optString(i, "").trim();
                if (!trimmedString.isEmpty()) {
                    footerImgUrlList.add(Uri.parse(trimmedString));
                }
            }

            if(!title.isEmpty() && !content.isEmpty() && !hashtagIds.isEmpty() && !groupIds.isEmpty()){

                int share = new TapTapShareBuilder()
                        // 分享标题
                        .addTitle(title)
                        // 分享内容
                        .addContents(content)
                        // 话题
                        .addHashtagIds(hashtagIds)
                        // 分享小组所属分区
                        .addGroupLabelId(groupIds)
                        // 分享图片路径列表
                        .addFooterImageUrls(footerImgUrlList)
                        .build()
                        .share(this);

                // The share return code decides the reply: -1 is reported as a failure, 0 as
                // success, and any other value as an error.
                switch (share){
                    case -1:
                        sendResultToJs("tapTapShare", false, "share fail");
                        break;
                    case 0:
                        sendResultToJs("tapTapShare", true, "share success");
                        break;
                    default:{
                        sendResultToJs("tapTapShare", false, "share error");
                    }
                        break;
                }
            }else{
                sendResultToJs("tapTapShare", false, "param empty");
            }

        } catch (Exception e) {
            Log.e("IAP" ,"tapTapShare error: "+  e.getMessage());
            sendResultToJs("tapTapShare", false, e.getMessage());
        }

    }

    /**
     * Same amount rule as tapTapCheckPayment: a positive int is reported to compliance, anything
     * else gets a failure reply, and onCancel sends no reply.
     */
    public void tapTapSubmitPayment(String message) {

        try {

            JSONObject jsonObject = new JSONObject(message);
            int str = jsonObject.getInt("amount");
            if(str > 0){
                TapTapCompliance.submitPayment(str, new TapTapCallback<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement jsonElement) {
                        sendResultToJs("tapTapSubmitPayment", true, "充值上报成功");
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFail(TapTapException tapTapException) {
                        sendResultToJs("tapTapSubmitPayment", false, "充值上报失败");
                    }
                });
            }else {
                sendResultToJs("tapTapSubmitPayment", false, "amount参数异常");
            }

        } catch (Exception e) {
            Log.e("IAP" ,"tapTapSubmitPayment error : "+  e.getMessage());
            sendResultToJs("tapTapSubmitPayment", false, e.getMessage());
        }

    }
}
