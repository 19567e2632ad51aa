/*
 * Parses a server reply to a create-billing-flow request into a result code, a message and an
 * optional order. The constructor does all the parsing at once. isOk compares the code to the OK
 * constant, and getOrder stays null unless the reply holds an order object with an orderId key.
 */
package com.misaza.sdk.billings.api.internal.models;

import com.misaza.sdk.billings.api.BillingOrderResource;
import com.misaza.sdk.billings.api.common.SrvApiRespCode;
import com.misaza.sdkbox.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseCreateBillingFlowResponse {

    private String json;
    private int code;
    private String message;
    private BillingOrderResource order;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isOk() {
        return code == SrvApiRespCode.OK;
    }

    public int getErrCode() {
        return code;
    }


    public BillingOrderResource getOrder() {
        return order;
    }

    private JSONObject jsonObject;

    public PurchaseCreateBillingFlowResponse(String json) throws JSONException {
        try {
            this.json = json;
            this.jsonObject = new JSONObject(this.json);
            this.code = jsonObject.getInt("code");
            this.message = this.jsonObject.optString("message", "");
            JSONObject orderJson = this.jsonObject.optJSONObject("order");
            // An order object without an orderId key is skipped, so order stays null and no
            // builder runs.
            if (orderJson != null && orderJson.opt("orderId") != null) {
                this.order = BillingOrderResource.Builder.newBuilder().fromJson(orderJson).build();
            }
        } catch (Exception e) {
            // Any failure is caught here, including a missing or non-integer code, so the declared
            // JSONException never escapes. code becomes REQUEST_NOT_VALID even if it was already
            // read.
            GLog.logError("PurchaseFinishTransactionResponse fail , not  valid json");
            this.code = SrvApiRespCode.REQUEST_NOT_VALID;
        }
    }
}
