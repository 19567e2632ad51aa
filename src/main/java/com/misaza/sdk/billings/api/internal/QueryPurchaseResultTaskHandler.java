/*
 * Polls the billing server for a single order until it shows as purchased, then reports the
 * purchase list to a PurchasesResponseListener on the main thread. Each attempt PUTs the order id
 * with the app credentials to the details endpoint. The web callback posts an OK, ERROR or
 * NETWORK_ERROR Message to a main-looper Handler, and handleResult either answers the listener or
 * schedules another attempt. A failed HTTP status, a socket timeout or an OK answer whose order is
 * not yet complete all retry with a growing delay and share one counter. Parse failures and other
 * exceptions end the task at once. stop makes later web callbacks return without posting anything.
 */
package com.misaza.sdk.billings.api.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.misaza.sdk.billings.api.BillingClient;
import com.misaza.sdk.billings.api.BillingClient.BillingResponseCode;
import com.misaza.sdk.billings.api.BillingPurchaseInfo;
import com.misaza.sdk.billings.api.BillingResult;
import com.misaza.sdk.billings.api.PurchasesResponseListener;
import com.misaza.sdk.billings.api.internal.models.PurchaseQueryOrderDetailsResponse;
import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.core.GLog;
import com.misaza.sdkbox.core.common.SimpleWebRequest;
import com.misaza.sdkbox.core.common.SimpleWebResponse;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryPurchaseResultTaskHandler implements ITaskHandle {
    private final PurchasesResponseListener listener;
    private final Handler _handle;
    private final BillingClient.AppConfig appConfig;
    private final String orderId;
    private boolean isDisposing;
    /**
     * Cap on re-queries after the first attempt. retryCounter counts both retry paths in
     * handleResult, so a mix of network retries and incomplete-order retries stops at ten in
     * total.
     */
    private static final int MAX_RETRY = 10;
    private int retryCounter = 0;

    public QueryPurchaseResultTaskHandler(Activity activity, BillingClient.AppConfig appConfig, String orderId, PurchasesResponseListener listener) {
        this.appConfig = appConfig;
        this.orderId = orderId;
        this.listener = listener;
        _handle = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleResult(msg);
            }
        };
    }

    /**
     * True only if some non-null entry has this handler's orderId and the Purchased state. A null
     * or empty list, or entries with a null order id, count as not complete. Other purchases in
     * the list do not affect the check, but the whole list is still passed to the listener.
     */
    private boolean isOrderComplete(List<BillingPurchaseInfo> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            return false;
        }
        for (var item : purchases) {
            if (item == null) continue;
            var orderId = item.getOrderId();
            // purchase state 2 marks a completed purchase
            if (orderId != null && orderId.equals(this.orderId) && item.getPurchaseState() == BillingClient.BillingTransactionStatus.Purchased) {
                return true;
            }
        }
        return false;
    }

    // Message codes: 0 = success, 6 = error, 12 = retry
    private void handleResult(Message msg) {
        switch (msg.what) {
            case BillingResponseCode.ERROR: {
                int errorCode = msg.getData().getInt("code");
                String stringError = msg.getData().getString("error", "");
                String exception = msg.getData().getString("exception", "");
                GLog.logError("queryPurchaseOrderDetails fail,code:" + errorCode + " ,error:" + stringError + ",exception:" + exception);
                // The error text and exception go only to the log; the listener receives ERROR
                // with no message and a null list.
                listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(), null);
                break;
            }
            case BillingResponseCode.NETWORK_ERROR: {
                // The retry delay is 500 ms plus one second per retry: the first waits 1500 ms and
                // the tenth 10500 ms, so all ten together wait 60 seconds before giving up.
                if (retryCounter < MAX_RETRY) {
                    retryCounter++;
                    // The new Handler shares the main looper, so the next query starts from the
                    // main thread. A retry already scheduled when stop is called still sends its
                    // request; the flag then drops its answer in the callback.
                    new Handler(_handle.getLooper()).postDelayed(() -> {
                        queryPurchasesOrderDetails(orderId);
                    }, 500 + retryCounter * 1000L);
                } else {
                    int errorCode = msg.getData().getInt("code");
                    String stringError = msg.getData().getString("error");
                    listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.NETWORK_ERROR)
                            .setMessage("queryPurchaseOrderDetails connect fail,code:" + errorCode + " ,error:" + stringError).build(), null);
                }
                break;
            }
            case BillingResponseCode.OK: {
                List<BillingPurchaseInfo> purchases = (List<BillingPurchaseInfo>) msg.obj;
                // A successful query can still be incomplete, for example when the order exists
                // but is not yet Purchased; that case polls again instead of failing.
                if (isOrderComplete(purchases)) {
                    GLog.log("Purchase Order Complete, move next.");
                    listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), purchases);
                } else {
                    if (retryCounter < MAX_RETRY) {
                        retryCounter++;
                        GLog.logError("Purchase Order retry...");
                        new Handler(_handle.getLooper()).postDelayed(() -> {
                            queryPurchasesOrderDetails(orderId);
                        }, 500 + retryCounter * 1000L);
                    } else {
                        // After the retries run out on incomplete answers, the listener gets
                        // ERROR, not NETWORK_ERROR, because the server answered but the order
                        // never reached Purchased.
                        listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR)
                                .setMessage("purchase not completed, check server notify.").build(), null);
                    }
                }
                break;
            }
        }
    }

    private void sendSuccess(List<BillingPurchaseInfo> purchases) {
        Message msg = new Message();
        msg.what = BillingResponseCode.OK;
        msg.obj = purchases;
        _handle.sendMessage(msg);
    }

    private void sendError(String err, Exception e) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", BillingResponseCode.ERROR);
        bundle.putString("error", err);
        if (e != null)
            bundle.putString("exception", e.toString());
        Message msg = new Message();
        msg.what = BillingResponseCode.ERROR;
        msg.setData(bundle);
        _handle.sendMessage(msg);
    }

    private void sendRetry(int code, String err) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("error", err);
        Message msg = new Message();
        msg.what = BillingResponseCode.NETWORK_ERROR;
        msg.setData(bundle);
        _handle.sendMessage(msg);
    }

    /**
     * Starts the first attempt; later retries re-enter queryPurchasesOrderDetails with the same
     * orderId field.
     */
    public void run() {
        queryPurchasesOrderDetails(orderId);
    }

    public void stop() {
        isDisposing = true;
    }

    private void queryPurchasesOrderDetails(String orderId) {
        try {
            JSONObject data = new JSONObject();
            data.put("bundleId", appConfig.getBundleId());
            data.put("appId", appConfig.getAppId());
            data.put("appSecret", appConfig.getAppSecret());
            data.put("orderId", orderId);
            SimpleWebRequest.put(AppUtils.combineUrl(new URL(appConfig.getApiUrl()), "api/v1/purchase/details"))
                    .setJsonContent(data).callback(new SimpleWebRequest.Callback() {
                        @Override
                        public void onResponse(SimpleWebResponse response) {
                            if (isDisposing)
                                return;
                            // A non-successful HTTP status is treated as transient and goes to the
                            // retry path with the server's status code.
                            if (!response.isSuccessful()) {
                                QueryPurchaseResultTaskHandler.this.sendRetry(response.getResponseCode(), response.getErrorMessage());
                                return;
                            }
                            try {
                                PurchaseQueryOrderDetailsResponse queryResponse = new PurchaseQueryOrderDetailsResponse(response.getBody());
                                // An OK answer with an empty purchase list is treated as a failure
                                // and ends the task with ERROR, without retrying.
                                if (queryResponse.isOk() && !queryResponse.getPurchases().isEmpty()) {
                                    QueryPurchaseResultTaskHandler.this.sendSuccess(queryResponse.getPurchases());
                                } else {
                                    QueryPurchaseResultTaskHandler.this.sendError("parse queryPurchasesOrderDetails fail.,code:" + queryResponse.getCode(), null);
                                }
                            } catch (JSONException e) {
                                QueryPurchaseResultTaskHandler.this.sendError("parse queryPurchasesOrderDetails fail.response body not valid", e);
                            } catch (Exception e) {
                                QueryPurchaseResultTaskHandler.this.sendError("parse queryPurchasesOrderDetails fail.", e);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            if (isDisposing)
                                return;
                            // Only a socket timeout is retried, carrying code -1 into the final
                            // message if retries run out; any other failure ends the task with
                            // ERROR.
                            if (e instanceof SocketTimeoutException) {
                                QueryPurchaseResultTaskHandler.this.sendRetry(-1, "request timeout");
                            } else {
                                QueryPurchaseResultTaskHandler.this.sendError("queryPurchasesOrderDetails fail.", e);
                            }
                        }
                    }).sendWebRequest();
        } catch (MalformedURLException e) {
            sendError("queryPurchasesOrderDetails. url not valid", e);
        } catch (Exception e) {
            sendError("queryPurchasesOrderDetails fail.", e);
        }
    }
}
