/*
 * Pay provider that starts a WeChat payment from order parameters prepared by the server.
 * onActivityCreate registers the WeChat API once on the UI thread. run reads the orderParams JSON
 * from the extras. startPayTask then sets the provider's listener on WxpayGlobalEvents, checks the
 * handle, the app install and the JSON, builds a PayReq and sends it. The final result arrives
 * later through WxpayGlobalEvents.onResp, not from this class.
 */
package com.misaza.sdk.billings.wechat;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.misaza.sdk.billings.api.BasePayProvider;
import com.misaza.sdk.billings.api.BillingClient;
import com.misaza.sdkbox.core.GLog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class WxpayProvider extends BasePayProvider {

    public WxpayProvider(Activity activity) {
        super(activity);
    }

    @Override
    public String getPayMethodName() {
        return BillingClient.BillingPayMethods.WXPAY;
    }

    /**
     * Guards onActivityCreate so registration is tried at most once per provider instance, even if
     * it returned null.
     */
    private boolean isWxAppCreated = false;
    private IWXAPI wxapi;

    @Override
    public void onActivityCreate() {
        // Both the check and the set run inside the UI-thread task, so repeated calls queued there
        // cannot both register.
        getActivity().runOnUiThread(() -> {
            if (this.isWxAppCreated) return;
            this.isWxAppCreated = true;
            this.wxapi = WxpayGlobalEvents.getInstance().registerWx(getActivity());
        });
    }

    @Override
    public void run(Bundle extras) {
        // A missing or empty orderParams fails at once with ERROR, before any WeChat call.
        String orderParams = extras.getString("orderParams");
        if (TextUtils.isEmpty(orderParams)) {
            getListener().onError(BillingClient.BillingResponseCode.ERROR, "wxpay PayReq json is null");
            return;
        }
        this.startPayTask(orderParams);
    }


    /**
     * 调起微信支付
     */
    private void startPayTask(String jsonString) {
        try {
            // The listener is set before anything else, so the later asynchronous pay response can
            // reach it. It replaces any listener left by an earlier payment.
            WxpayGlobalEvents.getInstance().addListener(getListener());
            if (this.wxapi == null) {
                // Registration is retried here when onActivityCreate has not run yet or produced
                // no handle.
                this.wxapi = WxpayGlobalEvents.getInstance().registerWx(getActivity());
            }
            if (this.wxapi == null) {
                getListener().onError(BillingClient.BillingResponseCode.ERROR, "weixin fail to register app");
                return;
            }

            // When WeChat is missing, the user sees a dialog and the listener gets an error in the
            // same pass.
            if (!this.wxapi.isWXAppInstalled()) {
                MessageDialog.show("提示", "当前设备未安装微信，无法继续支付。", "确定");
                getListener().onError(BillingClient.BillingResponseCode.ERROR, "weixin not installed.");
                return;
            }

            // Besides being non-empty, the text must start with '{', so arrays or plain strings
            // are rejected before parsing.
            if (TextUtils.isEmpty(jsonString) || !jsonString.startsWith("{")) {
                getListener().onError(BillingClient.BillingResponseCode.ERROR, "wxpay PayReq json is empty");
                return;
            }
            JSONObject order = new JSONObject(jsonString);

            PayReq request = new PayReq();
            // Keys are the lowercase field names of the server's order JSON. optString turns a
            // missing key into an empty string, and checkArgs judges the result.
            request.appId = order.optString("appid");
            request.partnerId = order.optString("partnerid");
            request.prepayId = order.optString("prepayid");
            // packageValue is fixed here, not read from the order JSON.
            request.packageValue = "Sign=WXPay";
            request.nonceStr = order.optString("noncestr");
            request.timeStamp = order.optString("timestamp");
            request.sign = order.optString("sign");


            if (!request.checkArgs()) {

                GLog.logError("微信支付支付参数错误，json:" + order);
                getListener().onError(BillingClient.BillingResponseCode.ERROR, "wxpay PayReq check args not pass");
                return;
            }
            // sendReq only hands the request to WeChat. Success or failure is reported later
            // through WXPayEntryActivity and WxpayGlobalEvents.onResp.
            this.wxapi.sendReq(request);
        } catch (JSONException e) {
            // Only JSON that starts with '{' but fails to parse reaches this branch.
            getListener().onError(BillingClient.BillingResponseCode.ERROR, "wxpay PayReq json error");
        }
    }
}
