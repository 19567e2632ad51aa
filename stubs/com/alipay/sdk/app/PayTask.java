package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Alipay payment service (a billing service, not rebuilt). payV2 answers unpaid
 * (6001, user cancel) unless a test's own call set the next answer; a "9000" answer carries a
 * signed result for the order string it was given.
 */
public class PayTask {
    private static String nextResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * For tests: the resultStatus of the next payment.
     */
    public static void answerNextPayment(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = nextResultStatus;
        nextResultStatus = "6001";
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", "9000".equals(status) ? "" : "用户取消");
        result.put("result", "9000".equals(status) ? signedResult(orderInfo) : "");
        return result;
    }

    private static String signedResult(String orderInfo) {
        try {
            JSONObject response = new JSONObject();
            response.put("code", "10000");
            response.put("msg", "Success");
            for (String pair : orderInfo.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && (kv[0].equals("out_trade_no") || kv[0].equals("total_amount") || kv[0].equals("app_id"))) {
                    response.put(kv[0], kv[1]);
                }
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(response.toString().getBytes(StandardCharsets.UTF_8));
            JSONObject result = new JSONObject();
            result.put("alipay_trade_app_pay_response", response);
            result.put("sign", Base64.encodeToString(digest, Base64.NO_WRAP));
            result.put("sign_type", "RSA2");
            return result.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
