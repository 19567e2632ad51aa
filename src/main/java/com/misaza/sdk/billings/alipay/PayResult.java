/*
 * Parses the map returned by Alipay's payV2 into typed fields. The constructor reads the
 * "resultStatus", "result" and "memo" keys; the result string is stripped of backslashes and
 * parsed as JSON into AlipayResult, which in turn fills an AlipayResponse from the
 * "alipay_trade_app_pay_response" object. resultStatus becomes the int resultCode that
 * AlipayProvider switches on. Parse failures in the constructor are caught and leave the affected
 * fields null or 0.
 */
package com.misaza.sdk.billings.alipay;

import android.text.TextUtils;

import com.misaza.sdkbox.core.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 订单支付信息
 */
public class PayResult {
    private String resultStatus;
    private String resultRaw;
    private AlipayResult resultData;
    /**
     * Stays 0 unless resultStatus is non-empty, all digits and fits in an int; for example "6001"
     * gives 6001 and "60x1" leaves 0.
     */
    private int resultCode;
    private String memo;

    /**
     * A null map leaves every string field null and resultCode 0.
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }

        // Keys other than the three below are ignored, and the order in which keys arrive does not
        // matter.
        for (String key : rawResult.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult.get(key);
            } else if (TextUtils.equals(key, "result")) {
                resultRaw = rawResult.get(key);
                if (resultRaw != null) {
                    try {
                        // Only text longer than 4 characters that contains "{" is parsed; for
                        // shorter or brace-free text, resultRaw keeps the text and resultData
                        // stays null.
                        if (resultRaw.length() > 4 && resultRaw.contains("{")) {
                            // 去掉转义符
                            String fixJson = resultRaw.replace("\\", "");
                            AlipayResult result = new AlipayResult();
                            result.fromJson(fixJson);
                            resultData = result;
                        }
                    } catch (Exception ignored) {
                        // With resultData null, validatePayResult rejects the result, so a 9000
                        // status is reported as an error.
                        resultData = null;
                    }
                }
            } else if (TextUtils.equals(key, "memo")) {
                memo = rawResult.get(key);
            }
        }

        // isDigitsOnly screens out signs and letters before parsing, and the catch still handles
        // values too large for an int, such as "99999999999".
        if (!TextUtils.isEmpty(resultStatus) && TextUtils.isDigitsOnly(resultStatus)) {
            try {
                resultCode = Integer.parseInt(resultStatus);
            } catch (Exception ignored) {
                resultCode = 0;
            }
        }
    }

    @Override
    public String toString() {
        // Shows the raw result text and not the parsed AlipayResult.
        return "resultStatus={" + this.resultStatus + "};memo={" + this.memo + "};result={" + this.resultRaw + "}";
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultRaw() {
        return resultRaw;
    }

    public AlipayResult getResultData() {
        return resultData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * Returns the same field as getResultRaw.
     */
    public String getResult() {
        return resultRaw;
    }

    /**
     * Top-level object of the result JSON; its sign is the value that validatePayResult checks.
     */
    public static class AlipayResult {
        private String sign;
        private String signType;
        private AlipayResponse response;

        public AlipayResponse getResponse() {
            return response;
        }

        public String getSign() {
            return sign;
        }

        public String getSignType() {
            return signType;
        }

        /**
         * If JsonUtils.deserialize returns null, the other overload returns at once and every
         * field stays null.
         */
        public void fromJson(String json) {
            fromJson(JsonUtils.deserialize(json));
        }

        public void fromJson(JSONObject json) {
            if (json == null) return;
            // A missing key gives "" instead of null, so a result without "sign" has an empty
            // sign, which TextUtils.isEmpty rejects.
            sign = json.optString("sign", "");
            signType = json.optString("sign_type", "");

            // If the nested object is absent, response stays null.
            JSONObject responseJson = json.optJSONObject("alipay_trade_app_pay_response");
            if (responseJson != null) {
                response = new AlipayResponse();
                response.fromJson(responseJson);
            }
        }
    }

    /**
     * After fromJson(JSONObject), each field holds its JSON value, or "" when the key is missing.
     */
    public static class AlipayResponse {
        private String code;
        private String msg;
        private String appId;
        /**
         * 商户订单Id
         */
        private String outTradeNo;
        /**
         * 支付宝流水号
         */
        private String tradeNo;
        /**
         * 金额, 例如 6.00
         */
        private String totalAmount;
        /**
         * 商户Id
         */
        private String sellerId;
        private String charset;
        private String timestamp;

        public void fromJson(JSONObject json) {
            if (json == null) return;
            code = json.optString("code", "");
            msg = json.optString("msg", "");
            appId = json.optString("app_id", "");
            outTradeNo = json.optString("out_trade_no", "");
            tradeNo = json.optString("trade_no", "");
            totalAmount = json.optString("total_amount", "");
            sellerId = json.optString("seller_id", "");
            charset = json.optString("charset", "");
            timestamp = json.optString("timestamp", "");
        }

        public void fromJson(String json) {

        }

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public String getAppId() {
            return appId;
        }

        public String getOutTradeNo() {
            return outTradeNo;
        }

        public String getTradeNo() {
            return tradeNo;
        }

        public String getTotalAmount() {
            return totalAmount;
        }

        public String getSellerId() {
            return sellerId;
        }

        public String getCharset() {
            return charset;
        }

        public String getTimestamp() {
            return timestamp;
        }
    }
}
