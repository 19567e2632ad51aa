/*
 * Parses a server reply to an order-details query into a result code and a list of purchase
 * records. The constructor reads the code first, then turns each object in the purchases array
 * into a BillingPurchaseInfo through its builder. When the array is absent the list is empty, not
 * null.
 */
package com.misaza.sdk.billings.api.internal.models;

import com.misaza.sdk.billings.api.BillingPurchaseInfo;
import com.misaza.sdk.billings.api.common.SrvApiRespCode;
import com.misaza.sdkbox.core.GLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseQueryOrderDetailsResponse {

    private String json;
    private int code;
    private List<BillingPurchaseInfo> purchases;

    public int getCode() {
        return code;
    }

    public boolean isOk() {
        return code == SrvApiRespCode.OK;
    }

    public int getErrCode() {
        return code;
    }

    private JSONObject jsonObject;

    public List<BillingPurchaseInfo> getPurchases() {
        return purchases;
    }

    public PurchaseQueryOrderDetailsResponse(String json) throws JSONException {
        try {
            this.json = json;
            this.jsonObject = new JSONObject(this.json);
            this.code = jsonObject.getInt("code");
            JSONArray purchasesArray = jsonObject.optJSONArray("purchases");
            // The field has no initialiser, so it is always null here and the list is always
            // created before any element is read.
            if (this.purchases == null) {
                this.purchases = new ArrayList<>();
            }
            if (purchasesArray != null) {
                for (int i = 0; i < purchasesArray.length(); i++) {
                    // getJSONObject throws if an element is not an object. The loop then stops in
                    // the catch, and items added so far stay in the list.
                    JSONObject purchaseJson = purchasesArray.getJSONObject(i);
                    if (purchaseJson != null) {
                        this.purchases.add(BillingPurchaseInfo.Builder.newBuilder().fromJson(
                                purchaseJson
                        ).build());
                    }
                }
            }
        } catch (Exception e) {
            // If parsing fails before the list is created, for example on bad JSON or a missing
            // code, getPurchases returns null instead of an empty list, so callers should check
            // isOk first.
            GLog.logError("PurchaseQueryOrderDetailsResponse fail , not  valid json");
            this.code = SrvApiRespCode.REQUEST_NOT_VALID;
        }
    }

}
