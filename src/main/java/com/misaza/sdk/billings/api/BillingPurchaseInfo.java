/*
 * Holds one purchase record parsed from JSON, keeping the raw text and the parsed object next to
 * typed fields. Instances are made only through Builder: fromJson validates the JSON and copies
 * its values into the builder, and build() copies them onto a new BillingPurchaseInfo. The result
 * exposes them through getters only. Fields missing from the JSON come back as empty strings or
 * zero rather than null. The raw values are the exception: they stay null if fromJson was never
 * called.
 */
package com.misaza.sdk.billings.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买的商品相关信息。
 */
public class BillingPurchaseInfo {

    private String rawJson;

    /**
     * 原始json。
     */
    @SuppressWarnings("unused")
    public String getRawJson() {
        return rawJson;
    }

    /**
    * 另一种写法
    */
    public String getOriginalJson() {
        return rawJson;
    }

    private JSONObject rawJsonObject;
    public JSONObject getRawJsonObject() {
        return rawJsonObject;
    }

    private String appId;
    private String bundleId;
    private String sku;
    private String accountIdentifier;
    private String payMethod;

    private String orderId;

    private String payTradeNo;

    private String purchaseToken;

    private int purchaseState;

    private int acknowledgeStage;

    private long startTimeMillis;

    // The signature of the inapp product.
    private String signature;

    public String getAppId() {
        return appId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getSku() {
        return sku;
    }

    public String getAccountIdentifier() {
        return accountIdentifier;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public String getOrderId() {
        return orderId;
    }
    public String getPayTradeNo() { return payTradeNo; }
    public String getPurchaseToken() {
        return purchaseToken;
    }
    public int getPurchaseState() {
        return purchaseState;
    }
    public int getAcknowledgeStage() {
        return acknowledgeStage;
    }
    public long getStartTimeMillis() { return startTimeMillis; }
    public String getSignature() {
        return signature;
    }

    // 是否已完成acknowledge操作
    public boolean isAcknowledged() {
        // A missing acknowledgeStage parses as 0, so such a record reads as not acknowledged; any
        // positive stage counts as done.
        return acknowledgeStage > 0;
    }

    @Override
    public String toString() {
        // Empty when the builder was built without fromJson, since rawJson then stays null.
        return rawJson == null ? "" : rawJson;
    }

    public static final class Builder {
        /**
         * Each field is volatile, so a value written by fromJson on one thread is visible to
         * build() on another.
         */
        private volatile String rawJson;
        private volatile JSONObject rawJsonObject;
        private volatile String appId;
        private volatile String bundleId;
        private volatile String sku;
        private volatile String accountIdentifier;
        private volatile String payMethod;
        private volatile String orderId;
        private volatile String payTradeNo;
        private volatile String purchaseToken;
        private volatile int purchaseState;
        private volatile int acknowledgeStage;
        private volatile long startTimeMillis;
        private volatile String signature;

        private Builder() {}

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Validates and parses before storing the raw values, so a JSONException leaves the
         * builder as it was; the raw text here is produced by jsonObject.toString(), not kept from
         * any source string.
         */
        public Builder fromJson(JSONObject jsonObject) throws JSONException {
            parseJson(jsonObject);
            this.rawJsonObject = jsonObject;
            this.rawJson = jsonObject.toString(); // Saved for later using.
            return this;
        }

        /**
         * Keeps the caller's string exactly as given; malformed text throws from the JSONObject
         * constructor before any builder field changes.
         */
        public Builder fromJson(String json) throws JSONException {
            JSONObject jsonObject = new JSONObject(json);
            parseJson(jsonObject);
            this.rawJsonObject = jsonObject;
            this.rawJson = json; // Saved for later using.
            return this;
        }

        /**
         * Copies every field onto a new instance; the JSONObject is shared by reference, so later
         * edits to it show through getRawJsonObject().
         */
        public BillingPurchaseInfo build() {
            BillingPurchaseInfo info = new BillingPurchaseInfo();
            info.rawJson = this.rawJson;
            info.rawJsonObject = this.rawJsonObject;
            info.appId = this.appId;
            info.bundleId = this.bundleId;
            info.sku = this.sku;
            info.accountIdentifier = this.accountIdentifier;
            info.payMethod = this.payMethod;
            info.orderId = this.orderId;
            info.payTradeNo = this.payTradeNo;
            info.purchaseToken = this.purchaseToken;
            info.purchaseState = this.purchaseState;
            info.acknowledgeStage = this.acknowledgeStage;
            info.startTimeMillis = this.startTimeMillis;
            info.signature = this.signature;
            return info;
        }

        /**
         * Only sku, appId and orderId are required. opt() returns null only for absent keys, so
         * these checks throw before any field is assigned. Other fields fall back to optString's
         * empty string and optInt/optLong's 0; for example, a record without purchaseState gets 0.
         */
        private void parseJson(JSONObject jsonObject) throws JSONException {
            if (jsonObject.opt("sku") == null) throw new JSONException("sku cannot be empty.");
            if (jsonObject.opt("appId") == null) throw new JSONException("appId cannot be empty.");
            if (jsonObject.opt("orderId") == null) throw new JSONException("orderId cannot be empty.");

            appId = jsonObject.optString("appId");
            bundleId = jsonObject.optString("bundleId");
            sku = jsonObject.optString("sku");
            accountIdentifier = jsonObject.optString("accountIdentifier");
            payMethod = jsonObject.optString("payMethod");
            orderId = jsonObject.optString("orderId");
            payTradeNo = jsonObject.optString("payTradeNo");
            purchaseToken = jsonObject.optString("purchaseToken");
            purchaseState = jsonObject.optInt("purchaseState");
            acknowledgeStage = jsonObject.optInt("acknowledgeStage");
            startTimeMillis = jsonObject.optLong("startTimeMillis");
            signature = jsonObject.optString("signature");
        }
    }
}
