/*
 * Drives one purchase of one SKU from product lookup to the final listener call. run gets the
 * product from the cache or through QueryProductsTaskHandler and shows BillingPopupDialog. When
 * the user picks a pay method, the order is posted to the server's create-flow endpoint, and the
 * returned order goes to the matching payment SDK. When the SDK reports success,
 * QueryPurchaseResultTaskHandler fetches the purchase list. Every outcome becomes a Message on a
 * main-looper Handler, and handleResult passes it to the PurchasesUpdatedListener; each final case
 * calls stop.
 */
package com.misaza.sdk.billings.api.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.util.Consumer;

import com.kongzue.dialogx.dialogs.WaitDialog;
import com.misaza.sdk.billings.api.BasePayProvider;
import com.misaza.sdk.billings.api.BillingClient;
import com.misaza.sdk.billings.api.BillingClient.BillingResponseCode;
import com.misaza.sdk.billings.api.BillingOrderResource;
import com.misaza.sdk.billings.api.BillingPopupDialog;
import com.misaza.sdk.billings.api.BillingPurchaseInfo;
import com.misaza.sdk.billings.api.BillingResult;
import com.misaza.sdk.billings.api.ProductDetails;
import com.misaza.sdk.billings.api.ProductResponseListener;
import com.misaza.sdk.billings.api.PurchasesUpdatedListener;
import com.misaza.sdk.billings.api.internal.models.PurchaseCreateBillingFlowResponse;
import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.core.GLog;
import com.misaza.sdkbox.core.common.SimpleWebRequest;
import com.misaza.sdkbox.core.common.SimpleWebResponse;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类处理业务逻辑相关内容
 * 1、产品详情显示
 * 2、数据转换与请求
 * 3、调用支付 SDK 提供购买功能
 */
public class BillingFlowTaskHandler implements ITaskHandle {
    /**
     * Tags carried in msg.arg1 that tell apart the two kinds of OK message: a created order to
     * hand to the pay SDK (CREATE_FLOW) and the final purchase list (UPDATE_ORDER).
     */
    private static final int CREATE_FLOW = 45001;
    private static final int UPDATE_ORDER = 45002;
    /**
     * Held weakly so the task does not keep the Activity alive; get() can return null once it is
     * gone, and getContext, startPurchaseDialog and showToast pass that on.
     */
    private final WeakReference<Activity> activity;
    private final PurchasesUpdatedListener updatedListener;
    private final BillingPaymentSdkProvider sdkProvider;
    private final BillingCacheProvider cacheProvider;
    private final String sku;
    private final String accountIdentifier;
    BillingClient.AppConfig appConfig;
    private boolean isDisposing = false;
    private boolean isRunning = false;
    private String channel;
    private String openId;
    private String unionId;
    /**
     * Order id of the flow in progress. It is set in sendOnCreatePayReq before the message is sent
     * and read when the pay SDK reports success.
     */
    private String currentOrder;
    private final BasePayProvider.PayListener paySdkListener = new BasePayProvider.PayListener() {
        @Override
        public void onSuccess() {
            // SDK success does not finish the task. The server is asked for the purchase result of
            // currentOrder, and the list it returns becomes the UPDATE_ORDER message.
            QueryPurchaseResultTaskHandler taskHandler = new QueryPurchaseResultTaskHandler(
                    activity.get(),
                    appConfig, currentOrder, (result, list) -> {
                GLog.log("update purchase orders...");
                if (result.isSuccessful()) {
                    sendPurchaseOrderUpdated(list);
                } else {
                    sendError(result.getMessage(), null);
                }
            });
            taskHandler.run();
            GLog.log("query purchase orders..." + currentOrder);
        }

        @Override
        public void onError(int code, String message) {
            // 1: 用户取消支付
            if (code == BillingResponseCode.USER_CANCELED) {
                sendCancel();
            } else {
                // Every other SDK error code becomes ERROR with the SDK's message; the code itself
                // is not forwarded.
                sendError(message,null);
            }
        }
    };
    private final BillingPopupDialog.DialogListener purchaseDialogListener = new BillingPopupDialog.DialogListener() {

        @Override
        public void onCancel() {
            sendCancel();
        }

        @Override
        public void onSelected(int payMethod) {
            // The wait dialog covers the time until the server answers; handlePullUpPaySdk or stop
            // hides it.
            showPurchaseWaitingDialog();
            createFlowRequestAsync(payMethod);
        }
    };
    private final Handler _handle;

    public BillingFlowTaskHandler(Activity activity, BillingClient.AppConfig appConfig, BillingPaymentSdkProvider sdkProvider, BillingCacheProvider cacheProvider, String sku, PurchasesUpdatedListener updatedListener) {
        this.activity = new WeakReference<>(activity);
        this.appConfig = appConfig;
        this.updatedListener = updatedListener;
        this.sdkProvider = sdkProvider;
        this.cacheProvider = cacheProvider;
        this.sku = sku;
        // User fields are copied once at construction, so later changes in the cache do not affect
        // a flow already created.
        this.accountIdentifier = this.cacheProvider.getUser();

        this.channel = this.cacheProvider.getChannel();
        this.openId = this.cacheProvider.getOpenId();
        this.unionId = this.cacheProvider.getUnionId();

        // Nulls become defaults here: channel becomes "default" and openId and unionId become
        // empty strings, so the request body always carries those three keys.
        channel = this.channel == null ? "default" : this.channel;
        openId = this.openId == null ? "" : this.openId;
        unionId = this.unionId == null ? "" : this.unionId;

        // Main looper, so listener calls and dialog handling in handleResult run on the UI thread.
        _handle = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleResult(msg);
            }
        };
    }

    public Context getContext() {
        return activity.get();
    }

    private void showPurchaseWaitingDialog() {
        // The mask is ARGB with alpha 0x4D, about 30% opaque black.
        WaitDialog.show("")
                .setMaskColor(Color.parseColor("#4D000000"));
    }

    private void hidePurchaseWaitingDialog() {

        WaitDialog.dismiss();
    }

    // 消息类型：0 成功，6 失败，1 用户取消，12 网络异常
    private void handleResult(Message msg) {
        switch (msg.what) {
            case BillingResponseCode.OK:
                // OK messages are split by arg1. An OK with any other arg1 does nothing and does
                // not stop the task.
                if (msg.arg1 == CREATE_FLOW) {
                    handlePullUpPaySdk(msg.getData());
                } else if (msg.arg1 == UPDATE_ORDER) {
                    // The unchecked cast holds because only sendPurchaseOrderUpdated sends OK with
                    // UPDATE_ORDER, and it always puts a List of BillingPurchaseInfo in obj.
                    updatedListener.onPurchasesUpdated(
                            BillingResult.newBuilder()
                                    .setResponseCode(BillingResponseCode.OK)
                                    .setMessage("")
                                    .build(),
                            (List<BillingPurchaseInfo>) msg.obj
                    );
                    // stop runs after the listener, so the wait dialog is hidden and any late web
                    // callback is ignored.
                    stop();
                }
                break;
            case BillingResponseCode.ERROR:
                String errorMessage = msg.getData().getString("error", "");
                updatedListener.onPurchasesUpdated(
                        BillingResult.newBuilder()
                                .setResponseCode(BillingResponseCode.ERROR)
                                .setMessage(errorMessage)
                                .build(),
                        null
                );
                stop();
                break;
            case BillingResponseCode.USER_CANCELED:
                updatedListener.onPurchasesUpdated(
                        BillingResult.newBuilder()
                                .setResponseCode(BillingResponseCode.USER_CANCELED)
                                .setMessage("user cancel")
                                .build(),
                        null
                );
                stop();
                break;
            // Unlike the finish-transaction handler there is no retry here; a network failure ends
            // the flow at once.
            case BillingResponseCode.NETWORK_ERROR:
                errorMessage = msg.getData().getString("error", "");
                updatedListener.onPurchasesUpdated(
                        BillingResult.newBuilder()
                                .setResponseCode(BillingResponseCode.NETWORK_ERROR)
                                .setMessage(errorMessage)
                                .build(),
                        null
                );
                stop();
                break;

        }
    }

    private void sendPurchaseOrderUpdated(List<BillingPurchaseInfo> purchases) {
        Message msg = new Message();
        msg.what = BillingResponseCode.OK;
        msg.obj = purchases;
        msg.arg1 = UPDATE_ORDER;
        _handle.sendMessage(msg);
    }

    private void sendOnCreatePayReq(BillingOrderResource order) {
        Bundle b = new Bundle();
        Message msg = new Message();
        b.putString("sku", order.getSku());
        b.putString("payMethod", order.getPayMethod());
        b.putString("order", order.getRawJson());
        b.putString("orderId", order.getOrderId());
        // orderParams arrives Base64 encoded and is stored decoded; an empty or undecodable value
        // is stored as an empty string.
        b.putString("orderParams", decodeBase64(order.getOrderParams()));
        b.putString("purchaseToken", order.getPurchaseToken());
        msg.what = BillingResponseCode.OK;
        // obj is set, but handleResult reads only the bundle for CREATE_FLOW.
        msg.obj = order;
        msg.arg1 = CREATE_FLOW;
        msg.setData(b);
        // Set before sending so the value is in place when the pay SDK later calls back.
        currentOrder = order.getOrderId();
        _handle.sendMessage(msg);
    }

    private void sendNetworkError(int errorCode, String errorMessage) {
        Bundle b = new Bundle();
        b.putInt("code", errorCode);
        b.putString("error", errorMessage);
        Message msg = new Message();
        msg.what = BillingResponseCode.NETWORK_ERROR;
        msg.setData(b);
        _handle.sendMessage(msg);
    }

    private void sendError(String errorMessage, Exception ex) {
        Bundle b = new Bundle();
        b.putInt("code", BillingResponseCode.ERROR);
        b.putString("error", errorMessage);
        if (ex != null) {
            b.putString("exception", ex.toString());
        }
        Message msg = new Message();
        msg.what = BillingResponseCode.ERROR;
        msg.setData(b);
        _handle.sendMessage(msg);
    }

    /**
     * No bundle is sent; handleResult reports USER_CANCELED with the fixed message "user cancel".
     */
    private void sendCancel() {
        GLog.logWarning("cancel billing purchase flow...");
        Message msg = new Message();
        msg.what = BillingResponseCode.USER_CANCELED;
        _handle.sendMessage(msg);
    }

    /**
     * A missing product, either not in the cache or not returned by the query, ends the flow with
     * ERROR before any dialog is shown.
     */
    public void run() {
        this.isRunning = true;
        getProductAsync(sku, details -> {
            if (details == null) {
                sendError("billing products not available", null);
                return;
            }
            startPurchaseDialog(details);
        });
    }

    /**
     * Does not cancel requests already sent; it only sets isDisposing, which the web callbacks
     * check, and hides the wait dialog.
     */
    public void stop() {
        this.isRunning = false;
        this.isDisposing = true;
        hidePurchaseWaitingDialog();
    }


    /**
     * Bytes are turned into text with the platform default charset; decode failures are logged and
     * yield "".
     */
    private String decodeBase64(String encodedString) {
        if (TextUtils.isEmpty(encodedString)) {
            return "";
        }
        try {
            byte[] decoded = Base64.decode(encodedString, Base64.DEFAULT);
            return new String(decoded);
        } catch (Exception ex) {
            GLog.logError("can't decode base64 string" + ex);
            return "";
        }
    }

    private void startPurchaseDialog(ProductDetails details) {
        try {
            Activity act = activity.get();
            // The dialog is built on the UI thread because this callback may run on whatever
            // thread the product query answers on. A null activity throws here and is reported as
            // "create purchase ui fail".
            act.runOnUiThread(() -> {
                new BillingPopupDialog(act)
                        .setListener(purchaseDialogListener)
                        .setProductDetails(details)
                        .show();
            });
        } catch (Exception ex) {
            sendError("create purchase ui fail", ex);
        }
    }

    private void handlePullUpPaySdk(Bundle order) {
        // The SDK is chosen by the payMethod the server returned, not by the user's selection. An
        // empty or unknown name makes getSdkByName throw, and nothing in this method catches it.
        BasePayProvider payProvider = sdkProvider.getSdkByName(order.getString("payMethod"));
        payProvider.setListener(paySdkListener);
        payProvider.run(order);
        // Runs after payProvider.run returns, so the wait dialog closes once the SDK has been
        // started.
        hidePurchaseWaitingDialog();
    }

    private void showToast(String message) {
        activity.get().runOnUiThread(() -> {
                    Toast.makeText(activity.get(), message, Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * type is the PaymentSelectionType from the dialog. getSdk throws for any other value, and the
     * catch below reports that as ERROR.
     */
    private void createFlowRequestAsync(int type) {
        try {

            showPurchaseWaitingDialog();
            showToast("正在打开第三方支付平台，请在支付界面内完成支付，支付期间请不要关闭App");
            BasePayProvider paySdk = sdkProvider.getSdk(type);
            JSONObject body = new JSONObject();
            body.put("bundleId", appConfig.getBundleId());
            body.put("appId", appConfig.getAppId());
            body.put("appSecret", appConfig.getAppSecret());
            body.put("sku", sku);
            body.put("accountIdentifier", accountIdentifier);
            body.put("channel", channel);
            body.put("openId", openId);
            body.put("unionId", unionId);
            // The server receives the SDK's own method name and sends back an order whose
            // payMethod handlePullUpPaySdk later looks up.
            body.put("payMethod", paySdk.getPayMethodName());
            body.put("os", "android");
            body.put("fingerprint", AppUtils.getAppSignature(getContext()));
            // The sandbox key is added only when sandbox mode is on; otherwise it is left out
            // rather than sent as false.
            if (cacheProvider.isSandbox()) {
                body.put("sandbox", cacheProvider.isSandbox());
            }
            URL url = AppUtils.combineUrl(new URL(appConfig.getApiUrl()), "api/v1/purchase/create_flow");
            SimpleWebRequest.put(url)
                    .setJsonContent(body)
                    .callback(new SimpleWebRequest.Callback() {
                        @Override
                        public void onResponse(SimpleWebResponse response) {
                            if (isDisposing) {
                                return;
                            }
                            if (!response.isSuccessful()) {
                                // An unsuccessful response ends the flow with NETWORK_ERROR
                                // carrying the response's code and message.
                                sendNetworkError(response.getResponseCode(), response.getErrorMessage());
                            } else {
                                try {
                                    PurchaseCreateBillingFlowResponse resp = new PurchaseCreateBillingFlowResponse(response.getBody());
                                    // A server OK that comes without an order still counts as
                                    // failure.
                                    if (!resp.isOk() || resp.getOrder() == null) {
                                        sendError("parse billing flow fail.,code:" + resp.getCode() + ",message:" + resp.getMessage(), null);
                                    } else {
                                        sendOnCreatePayReq(resp.getOrder());
                                    }
                                } catch (JSONException jex) {
                                    sendError("parse billing flow fail.response body not valid", jex);
                                    jex.printStackTrace();
                                } catch (Exception ex) {
                                    sendError("parse billing flow fail.", ex);
                                    ex.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Exception ex) {
                            if (isDisposing) {
                                return;
                            }
                            // Every transport failure here, timeouts included, ends with ERROR
                            // rather than NETWORK_ERROR.
                            sendError("create billing flow fail.", ex);
                            ex.printStackTrace();

                        }
                    }).sendWebRequest();
        } catch (MalformedURLException mex) {
            sendError("create billing flow fail. url not valid", mex);
            mex.printStackTrace();
        } catch (Exception ex) {
            sendError("create billing flow fail.", ex);
            ex.printStackTrace();
        }
    }

    private void getProductAsync(String product, Consumer<ProductDetails> onGet) {

        // On a cache miss the SKU is read back from cacheProvider rather than from
        // productDetailsList, so it is found only if the query stored it there. Otherwise onGet
        // receives null and run reports "billing products not available".
        if (cacheProvider.getProduct(product) == null) {
            showPurchaseWaitingDialog();
            new QueryProductsTaskHandler(getContext(), appConfig, cacheProvider, new ProductResponseListener() {

                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    hidePurchaseWaitingDialog();
                    if (!billingResult.isSuccessful()) {
                        onGet.accept(null);
                    } else {
                        onGet.accept(cacheProvider.getProduct(product));
                    }
                }
            }).run();

        } else {
            onGet.accept(cacheProvider.getProduct(product));
        }
    }

    public boolean isRunning() {
        return this.isRunning;
    }

}
