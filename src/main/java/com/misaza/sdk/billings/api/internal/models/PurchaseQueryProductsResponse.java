/*
 * Parses a server reply to a product query into a result code and a list of ProductDetails. All
 * parsing happens in the constructor. Each object in the productDetails array is passed whole to
 * the ProductDetails constructor. The list is created at declaration, so getProductDetails never
 * returns null, even after a parse failure.
 */
package com.misaza.sdk.billings.api.internal.models;

import com.misaza.sdk.billings.api.ProductDetails;
import com.misaza.sdk.billings.api.common.SrvApiRespCode;
import com.misaza.sdkbox.core.GLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseQueryProductsResponse {

    private String json;
    private int code;
    private List<ProductDetails> productDetails = new ArrayList<>();

    public int getCode() {
        return code;
    }

    private JSONObject jsonObject;

    public PurchaseQueryProductsResponse(String json) throws JSONException {
        this.json = json;
        try {
            this.jsonObject = new JSONObject(this.json);
            this.code = jsonObject.getInt("code");
            JSONArray productsArray = jsonObject.optJSONArray("productDetails");
            // The declaration already initialised productDetails, so this branch does not run, and
            // the list stays non-null when parsing fails.
            if (this.productDetails == null) {
                this.productDetails = new ArrayList<>();
            }
            if (productsArray != null) {
                for (int i = 0; i < productsArray.length(); i++) {
                    // A non-object element makes getJSONObject throw, which ends the loop.
                    // Products added before it are kept, but code becomes REQUEST_NOT_VALID.
                    JSONObject productJson = productsArray.getJSONObject(i);
                    if (productJson != null) {
                        this.productDetails.add(new ProductDetails(productJson));
                    }
                }
            }
        } catch (Exception e) {
            // Bad JSON or a missing code also ends here. Because json is assigned before the try,
            // it keeps the raw text either way.
            GLog.logError("PurchaseQueryProductsResponse fail , not  valid json");
            this.code = SrvApiRespCode.REQUEST_NOT_VALID;
        }
    }


    public boolean isOk() {
        return code == SrvApiRespCode.OK;
    }

    public int getErrCode() {
        return code;
    }

    public List<ProductDetails> getProductDetails() {
        return productDetails;
    }


}
