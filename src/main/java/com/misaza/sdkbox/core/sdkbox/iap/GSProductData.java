/*
 * One catalogue entry. The identity fields are fixed at construction, while currency, price text
 * and price in cents stay public and mutable and are overwritten by
 * GSProductConfig.updatePriceBySku. ProductType names the product type strings as source-only
 * constants.
 */
package com.misaza.sdkbox.core.sdkbox.iap;

import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class GSProductData {
    public final String productId;
    public final String sku;
    public final String productType;

    public String currency;
    public String price;
    public long priceCents;

    public GSProductData(String productId, String sku, String productType, String currency, String price, long priceCents) {
        this.productId = productId;
        this.sku = sku;
        this.productType = productType;
        this.currency = currency;
        this.price = price;
        this.priceCents = priceCents;
    }

    public String toJson() {
        // Null string fields drop out of the output, because org.json's put removes a key given
        // null. priceCents is always present, as a number.
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("sku", sku);
            json.put("productType", productType);
            json.put("currency", currency);
            json.put("price", price);
            json.put("priceCents", priceCents);
        } catch (JSONException e) {
            Log.e(GSProductData.class.getName(), "json serialize fail");
        }
        return json.toString();
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ProductType {
        String NONCONSUMABLE = "nonconsumable";
        String CONSUMABLE = "consumable";
        String SUBS = "subs";
    }
}
