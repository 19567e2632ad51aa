/*
 * A value object for one order, whose filled instances come from Builder. Builder.fromJson
 * validates and reads a JSONObject or JSON string, keeping the original JSON next to the extracted
 * fields, and build() copies the builder's current values into a new instance through the private
 * constructor. All getters only return the stored fields.
 */
package com.misaza.sdk.billings.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to represent a purchase made by the user.
 */
public class BillingOrderResource implements Serializable {
    /**
     * When built from a string, this is that exact string; when built from a JSONObject, it is
     * that object's toString(), whose spacing and key order may differ from the source text.
     */
    private String rawJson;

    /**
     * The object passed to or created by fromJson, stored as is, so later changes to it show
     * through getRawJsonObject.
     */
    private JSONObject rawJsonObject;
    private String appId;
    private String bundleId;
    private String sku;
    private String user;
    private String price;
    private String currency;
    /**
     * Comes from optLong, so it is 0 when missing or not numeric; a numeric string such as "599"
     * is coerced to 599.
     */
    private long priceCents;
    private String payMethod;
    private String orderId;
    private String orderParams;
    private String purchaseToken;

    /**
     * Leaves every field null and priceCents 0; only the Builder fills the fields.
     */
    public BillingOrderResource() {
    }

    /**
     * Called only by Builder.build, which passes every field in declaration order.
     */
    private BillingOrderResource(
            String rawJson,
            JSONObject rawJsonObject,
            String appId,
            String bundleId,
            String sku,
            String user,
            String price,
            String currency,
            long priceCents,
            String payMethod,
            String orderId,
            String orderParams,
            String purchaseToken) {

        this.rawJson = rawJson;
        this.rawJsonObject = rawJsonObject;
        this.appId = appId;
        this.bundleId = bundleId;
        this.sku = sku;
        this.user = user;
        this.price = price;
        this.currency = currency;
        this.priceCents = priceCents;
        this.payMethod = payMethod;
        this.orderId = orderId;
        this.orderParams = orderParams;
        this.purchaseToken = purchaseToken;
    }

    /**
     * @return the original {@code JSON} representation of this object.
     */
    public String getRawJson() {
        return rawJson;
    }

    /**
     * @return the original {@code JSONObject} representation of this object.
     */
    public JSONObject getRawJsonObject() {
        return rawJsonObject;
    }

    /**
     * appId.
     *
     * @return app id.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * bundleId.
     *
     * @return bundle id.
     */
    public String getBundleId() {
        return bundleId;
    }

    /**
     * @return The product id.
     */
    public String getSku() {
        return sku;
    }

    /**
     * @return the user designated.
     */
    public String getUser() {
        return user;
    }

    /**
     * @return the purchase price.
     */
    public String getPrice() {
        return price;
    }

    /**
     * @return the purchase currency.
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * @return the purchase price in cents.
     */
    public long getPriceCents() {
        return priceCents;
    }

    /**
     * @return the payMethod.
     */
    public String getPayMethod() {
        return payMethod;
    }

    /**
     * @return the orderId.
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * @return the orderParams.
     */
    public String getOrderParams() {
        return orderParams;
    }

    /**
     * @return the purchaseToken.
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Builder to create and configure a {@link BillingOrderResource} instance.
     */
    public static final class Builder {
        private String rawJson;
        private JSONObject rawJsonObject;
        private String appId;
        private String bundleId;
        private String sku;
        private String user;
        private String price;
        private String currency;
        private long priceCents;
        private String payMethod;
        private String orderId;
        private String orderParams;
        private String purchaseToken;

        private Builder() {
        }

        /**
         * Creates a new Builder instance.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Initializes the Builder by parsing a JSONObject which contains a BillingOrderResource object.
         */
        public Builder fromJson(JSONObject rawJsonObject) throws JSONException {
            // parseJson runs first, so a failed check throws before either raw field is set; a
            // null argument fails with NullPointerException inside parseJson, not JSONException.
            parseJson(rawJsonObject);
            this.rawJsonObject = rawJsonObject;
            this.rawJson = rawJsonObject.toString();
            return this;
        }

        /**
         * Initializes the Builder by parsing a json string, which contains a BillingOrderResource object.
         */
        public Builder fromJson(String rawJson) throws JSONException {
            // Malformed text throws JSONException here, before any builder field changes.
            JSONObject jsonObject = new JSONObject(rawJson);
            parseJson(jsonObject);
            this.rawJsonObject = jsonObject;
            // Keeps the caller's exact string, while rawJsonObject holds the parsed form.
            this.rawJson = rawJson;
            return this;
        }

        /**
         * @return a new BillingOrderResource instance
         */
        public BillingOrderResource build() {
            // Can be called without fromJson, which gives an instance with null strings and
            // priceCents 0; each call takes a snapshot of the builder's current values.
            return new BillingOrderResource(
                    rawJson,
                    rawJsonObject,
                    appId,
                    bundleId,
                    sku,
                    user,
                    price,
                    currency,
                    priceCents,
                    payMethod,
                    orderId,
                    orderParams,
                    purchaseToken);
        }

        /**
         * All three checks run before any field is assigned, so a missing sku, appId or orderId
         * leaves the builder unchanged. A key set to an explicit JSON null passes, because opt
         * returns JSONObject.NULL and not Java null.
         */
        private void parseJson(JSONObject json) throws JSONException {
            if (json.opt("sku") == null) {
                throw new JSONException("sku cannot be empty.");
            }
            if (json.opt("appId") == null) {
                throw new JSONException("appId cannot be empty.");
            }
            if (json.opt("orderId") == null) {
                throw new JSONException("orderId cannot be empty.");
            }

            // The remaining keys are optional; optString gives "" for a missing key, so an object
            // without "purchaseToken" yields "" and not null.
            this.appId = json.optString("appId");
            this.bundleId = json.optString("bundleId");
            this.sku = json.optString("sku");
            this.user = json.optString("user");
            this.price = json.optString("price");
            this.currency = json.optString("currency");
            this.priceCents = json.optLong("priceCents");
            this.payMethod = json.optString("payMethod");
            this.orderId = json.optString("orderId");
            this.orderParams = json.optString("orderParams");
            this.purchaseToken = json.optString("purchaseToken");
        }
    }
}
