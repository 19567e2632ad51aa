/*
 * Parses a server reply to a finish-transaction request into a result code, a purchase token and
 * an optional single purchase record. All parsing happens in the constructor. purchaseToken
 * defaults to an empty string, and purchases stays null when no purchases object is present.
 */
package com.misaza.sdk.billings.api.internal.models;

import com.misaza.sdk.billings.api.BillingPurchaseInfo;
import com.misaza.sdk.billings.api.common.SrvApiRespCode;
import com.misaza.sdkbox.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseFinishTransactionResponse {

    private String json;
    private int code;
    private String purchaseToken;
    private BillingPurchaseInfo purchases;

    public int getCode() {
        return code;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public BillingPurchaseInfo getPurchases() {
        return purchases;
    }

    public int getErrCode() {
        return code;
    }

    private JSONObject jsonObject;

    public PurchaseFinishTransactionResponse(String json) throws JSONException {
        try {
            this.json = json;
            this.jsonObject = new JSONObject(this.json);
            this.code = jsonObject.getInt("code");
            this.purchaseToken = this.jsonObject.optString("purchaseToken", "");
            // Here purchases is a single object, not an array as in the query responses.
            JSONObject purchasesJson = jsonObject.optJSONObject("purchases");
            if (purchasesJson != null) {
                this.purchases = BillingPurchaseInfo.Builder.newBuilder().fromJson(purchasesJson).build();
            }
        } catch (Exception e) {
            // A failure at any step overwrites code with REQUEST_NOT_VALID, so isOk turns false.
            // Fields set before the failure keep their values.
            GLog.logError("PurchaseFinishTransactionResponse fail , not  valid json");
            this.code = SrvApiRespCode.REQUEST_NOT_VALID;
        }
    }

    public boolean isOk() {
        return code == SrvApiRespCode.OK;
    }
}
