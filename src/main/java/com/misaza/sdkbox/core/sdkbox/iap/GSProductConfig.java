/*
 * Builds the in-app product catalogue from JSON text and indexes each product by product id and by
 * SKU. The whole top-level object is also copied into a Bundle, and its key value is kept. Lookups
 * and price updates lock on the config. The list and both maps hold the same GSProductData
 * objects, so a price update by SKU shows through all three views.
 */
package com.misaza.sdkbox.core.sdkbox.iap;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.misaza.sdkbox.core.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GSProductConfig {
    private String key;
    private final List<GSProductData> products;
    private final Map<String, GSProductData> idMapper;
    private final Map<String, GSProductData> skuMapper;
    private final Bundle bundle;

    private GSProductConfig() {
        products = new ArrayList<>();
        idMapper = new HashMap<>();
        skuMapper = new HashMap<>();
        bundle = new Bundle();
    }

    /**
     * Never returns null. Empty text gives an empty config. A parse error is logged, and the
     * config keeps whatever was filled before it; for example, products read before a non-object
     * array entry stay listed.
     */
    public static GSProductConfig fromJson(String jsonText) {
        GSProductConfig config = new GSProductConfig();

        if (TextUtils.isEmpty(jsonText)) {
            return config;
        }

        try {
            JSONObject json = JsonUtils.deserialize(jsonText);

            if (json == null) {
                throw new RuntimeException("error reading JSON");
            }

            config.key = JsonUtils.optStringIgnoreCase(json, "key");
            config.bundle.putAll(JsonUtils.toBundle(json));

            JSONArray jsonArray = JsonUtils.optJSONArrayIgnoreCase(json, "products");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    if (obj != null) {
                        GSProductData productData = new GSProductData(
                                JsonUtils.optStringIgnoreCase(obj, "productId"),
                                JsonUtils.optStringIgnoreCase(obj, "sku"),
                                JsonUtils.optStringIgnoreCase(obj, "productType"),
                                JsonUtils.optStringIgnoreCase(obj, "currency"),
                                JsonUtils.optStringIgnoreCase(obj, "price"),
                                JsonUtils.optLongIgnoreCase(obj, "priceCents"));
                        config.products.add(productData);
                        // A repeated productId or SKU replaces the earlier map entry while both
                        // stay in the list, so lookups return the last one.
                        config.idMapper.put(productData.productId, productData);
                        config.skuMapper.put(productData.sku, productData);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(GSProductConfig.class.getName(), "error while reading GSProductConfig, " + e);
        }

        return config;
    }

    public GSProductData findByProductId(String productId) {
        synchronized (this) {
            if (idMapper.containsKey(productId)) {
                return idMapper.get(productId);
            }
        }
        return null;
    }

    public GSProductData findByProductSKU(String sku) {
        synchronized (this) {
            if (skuMapper.containsKey(sku)) {
                return skuMapper.get(sku);
            }
        }
        return null;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Gives an empty string rather than null when no key was read.
     */
    public String getKey() {
        return key == null ? "" : key;
    }

    public List<GSProductData> getProducts() {
        return products;
    }

    /**
     * Unknown SKUs are ignored. The update changes the shared product object, so getProducts and
     * findByProductId see the new price too.
     */
    public void updatePriceBySku(String sku, String priceAmountStr, long priceAmountLongValue, String currencyCode) {
        synchronized (this) {
            if (skuMapper.containsKey(sku)) {
                GSProductData productData = skuMapper.get(sku);
                if (productData == null) {
                    return;
                }
                productData.price = priceAmountStr;
                productData.priceCents = priceAmountLongValue;
                productData.currency = currencyCode;
            }
        }
    }
}
