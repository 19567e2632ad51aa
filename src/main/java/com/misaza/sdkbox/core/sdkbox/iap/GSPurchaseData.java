/*
 * Record of one store purchase, filled only through its Builder and turned into JSON by toJson.
 * The builder turns a null transaction id or purchase token into an empty string, and toJson does
 * the same for payload and signature. productId, sku and channel are left out of the JSON when
 * null.
 */
package com.misaza.sdkbox.core.sdkbox.iap;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GSPurchaseData {
    private String productId;
    private String sku;
    private String transactionId;

    private String purchaseToken;
    private String payloadJson;
    private String channel;
    private String signature;
    private boolean alreadyOwned;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Always includes the api tag and alreadyOwned. Nulls are dropped by org.json's put, so a
     * purchase built with only setSku("x") gives api, sku, payloadJson "", signature "" and
     * alreadyOwned false.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("api", "gs-purchase-data");
            json.put("productId", getProductId());
            json.put("sku", getSku());
            json.put("channel", getChannel());
            json.put("transactionId", getTransactionId());
            json.put("purchaseToken", getPurchaseToken());
            json.put("payloadJson", getPayloadJson() == null ? "" : getPayloadJson());
            json.put("signature", getSignature() == null ? "" : getSignature());

            json.put("alreadyOwned", isAlreadyOwned());
        } catch (JSONException e) {
            Log.e(GSProductData.class.getName(), "json serialize fail");
        }
        return json.toString();
    }

    public String getChannel() {
        return channel;
    }

    public String getPayloadJson() {
        return payloadJson;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean isAlreadyOwned() {
        return alreadyOwned;
    }

    public static class Builder {
        private String productId;
        private String sku;
        private String transactionId;
        private String purchaseToken;
        private String payloadJson;
        private String channel;
        private String signature;
        private boolean alreadyOwned;

        /**
         * Package-private, so code outside this package gets a builder only through newBuilder.
         */
        Builder() {
        }

        /**
         * Copies the current values, so the builder can be changed and built again without
         * affecting earlier results.
         */
        public GSPurchaseData build() {
            GSPurchaseData data = new GSPurchaseData();
            data.productId = this.productId;
            data.sku = this.sku;
            data.transactionId = this.transactionId;
            data.purchaseToken = this.purchaseToken;
            data.payloadJson = this.payloadJson;
            data.channel = this.channel;
            data.signature = this.signature;

            data.alreadyOwned = this.alreadyOwned;
            return data;
        }

        public Builder setAlreadyOwned(boolean alreadyOwned) {
            this.alreadyOwned = alreadyOwned;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setPayloadJson(String payloadJson) {
            this.payloadJson = payloadJson;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setPurchaseSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public Builder setPurchaseToken(String purchaseToken) {
            // Null becomes an empty string here, but a builder whose setter is never called still
            // yields null.
            this.purchaseToken = purchaseToken == null ? "" : purchaseToken;
            return this;
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setTransactionId(String transactionId) {
            // Same null-to-empty rule as setPurchaseToken.
            this.transactionId = transactionId == null ? "" : transactionId;
            return this;
        }
    }
}
