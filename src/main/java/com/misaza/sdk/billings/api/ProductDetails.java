/*
 * Parses one product description from JSON into title, sku, type, currency, display price and
 * price in cents, and keeps the raw text and object. Both constructors store the raw values and
 * then call parseJson, which rejects records lacking sku, productType or price. Equality and
 * hashing are based on the raw text alone.
 */
package com.misaza.sdk.billings.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private String rawJson;

    @SuppressWarnings("unused")
    public String getRawJson() {
        return rawJson;
    }

    private JSONObject rawJsonObject;

    private JSONObject getJsonObject() {
        return rawJsonObject;
    }

    private String title;
    private String sku;
    private String productType;
    private String currency;
    private String price;
    private long priceCents;

    public String getTitle() {
        return title;
    }

    public String getSku() {
        return sku;
    }

    // 商品类型
    public String getProductType() {
        return productType;
    }

    // 计价单位
    public String getCurrency() {
        return currency;
    }

    // 显示为字符串的价格
    @SuppressWarnings("unused")
    public String getPrice() {
        return price;
    }

    // 100分为1元
    public long getPriceCents() {
        return priceCents;
    }

    public ProductDetails(String json) throws JSONException {
        // 构造对象
        JSONObject jsonObject = new JSONObject(json);
        this.rawJson = json;
        this.rawJsonObject = jsonObject;

        parseJson(rawJsonObject);
    }

    public ProductDetails(JSONObject jsonObject) throws JSONException {
        // The raw text is the object's toString() output, so equality depends on how the object
        // serializes rather than on any source string.
        this.rawJson = jsonObject.toString();
        this.rawJsonObject = jsonObject;

        parseJson(rawJsonObject);
    }

    private void parseJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject.opt("sku") == null) throw new JSONException("sku cannot be empty.");
        if (jsonObject.opt("productType") == null) throw new JSONException("productType cannot be empty.");
        if (jsonObject.opt("price") == null) throw new JSONException("price cannot be empty.");

        title = jsonObject.optString("title");
        sku = jsonObject.optString("sku");
        productType = jsonObject.optString("productType");

        currency = jsonObject.optString("currency");
        price = jsonObject.optString("price");
        priceCents = jsonObject.optLong("priceCents");
    }

    @Override
    public int hashCode() {
        // Derived from rawJson only, matching equals(), so equal objects hash alike.
        return 0x45327212 ^ rawJson.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProductDetails)) {
            return false;
        }

        ProductDetails item = (ProductDetails) obj;
        // Compares the raw text, so two records with the same values but different spacing or key
        // order are unequal.
        return TextUtils.equals(rawJson, item.rawJson);
    }
}
