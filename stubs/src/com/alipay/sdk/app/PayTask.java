// Stand-in for the Alipay SDK's PayTask (billing, not served): no payment is made, it answers unpaid (6001) unless a test sets the answer.
package com.alipay.sdk.app;

import android.app.Activity;

import com.alipay.sdk.util.H5PayResultModel;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "6001";
    private static String memo = "unpaid";

    public PayTask(Activity activity) {
    }

    /** For tests only: the result status and memo that later payments report. */
    public static void setAnswer(String status, String message) {
        resultStatus = status;
        memo = message;
    }

    /**
     * Returns at once, ignoring orderInfo, with an empty result; the real payV2 blocks while
     * Alipay runs the payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", memo);
        return result;
    }

    /** Takes over web (http/https) pay pages, reporting their result to the callback; other URLs are left to the caller. */
    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, H5PayCallback callback) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return false;
        }
        callback.onPayResult(new H5PayResultModel(resultStatus));
        return true;
    }
}
