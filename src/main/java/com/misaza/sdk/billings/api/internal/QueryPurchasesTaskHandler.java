/*
 * Fetches all purchases recorded for the current user from the billing server and passes them to a
 * PurchasesResponseListener on the main thread. The user is read once from the
 * BillingCacheProvider at construction and sent, with the app credentials, in a PUT to the query
 * endpoint. The web callback turns the outcome into a Message for a main-looper Handler.
 * handleResult reports OK or ERROR directly, and for a failed HTTP status or a socket timeout it
 * schedules another query until the retry limit is reached.
 */
package com.misaza.sdk.billings.api.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.misaza.sdk.billings.api.BillingClient;
import com.misaza.sdk.billings.api.BillingClient.BillingResponseCode;
import com.misaza.sdk.billings.api.BillingPurchaseInfo;
import com.misaza.sdk.billings.api.BillingResult;
import com.misaza.sdk.billings.api.PurchasesResponseListener;
import com.misaza.sdk.billings.api.internal.models.PurchaseQueryPurchasesResponse;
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

public class QueryPurchasesTaskHandler implements ITaskHandle {
    private final PurchasesResponseListener listener;
    private final Handler _handle;
    private final BillingClient.AppConfig appConfig;
    private boolean isDisposing;
    private final BillingCacheProvider cacheProvider;
    private final String accountIdentifier;

    public QueryPurchasesTaskHandler(BillingClient.AppConfig appConfig, BillingCacheProvider cacheProvider, PurchasesResponseListener listener) {
        this.appConfig = appConfig;
        this.cacheProvider = cacheProvider;
        // Captured once, so every retry queries the same account even if the cached user changes
        // while the task is running.
        this.accountIdentifier = cacheProvider.getUser();
        this.listener = listener;
        _handle = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleResult(msg);
            }
        };
    }

    /**
     * Cap on retries after the first query; only NETWORK_ERROR messages count against it.
     */
    private static final int MAX_RETRY = 5;
    private int retryCounter = 0;

    // Message codes: 0 = success, 6 = error, 12 = retry
    private void handleResult(Message msg) {
        switch (msg.what) {
            case BillingResponseCode.ERROR: {
                int errorCode = msg.getData().getInt("code");
                String stringError = msg.getData().getString("error", "");
                String exception = msg.getData().getString("exception", "");
                GLog.logError("QueryPurchases fail,code:" + errorCode + " ,error:" + stringError + ",exception:" + exception);
                // Only the log sees the error text; the listener gets ERROR with no message and a
                // null list.
                listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(), null);
                break;
            }
            case BillingResponseCode.NETWORK_ERROR: {
                if (retryCounter < MAX_RETRY) {
                    retryCounter++;
                    new Handler(_handle.getLooper()).postDelayed(() -> {
                        GLog.log("retry queryPurchases");
                        queryPurchases();
                    }, 500 + retryCounter * 1000L);
                } else {
                    int errorCode = msg.getData().getInt("code");
                    String stringError = msg.getData().getString("error");
                    // Once retries are used up, the last failure's code and text go into the
                    // message; a timeout shows code -1.
                    listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.NETWORK_ERROR)
                            .setMessage("QueryPurchases connect fail,code:" + errorCode + " ,error:" + stringError).build(), null);
                }
                break;
            }
            case BillingResponseCode.OK: {
                List<BillingPurchaseInfo> purchases = (List<BillingPurchaseInfo>) msg.obj;
                // Any OK answer is passed straight through, with no check of purchase states.
                listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), purchases);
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

    public void run() {
        queryPurchases();
    }

    /**
     * Only sets the flag read by the web callbacks. A retry already posted to the Handler still
     * runs and sends its request, and its answer is then dropped.
     */
    public void stop() {
        isDisposing = true;
    }

    private void queryPurchases() {
        try {
            JSONObject data = new JSONObject();
            data.put("bundleId", appConfig.getBundleId());
            data.put("appId", appConfig.getAppId());
            data.put("appSecret", appConfig.getAppSecret());
            data.put("accountIdentifier", accountIdentifier);
            SimpleWebRequest.put(AppUtils.combineUrl(new URL(appConfig.getApiUrl()), "api/v1/purchase/query"))
                    .setJsonContent(data).callback(new SimpleWebRequest.Callback() {
                        @Override
                        public void onResponse(SimpleWebResponse response) {
                            if (isDisposing)
                                return;
                            // Any unsuccessful HTTP status counts as transient and is retried with
                            // the server's status code.
                            if (!response.isSuccessful()) {
                                QueryPurchasesTaskHandler.this.sendRetry(response.getResponseCode(), response.getErrorMessage());
                                return;
                            }
                            try {
                                PurchaseQueryPurchasesResponse queryResponse = new PurchaseQueryPurchasesResponse(response.getBody());
                                // An OK response with an empty purchase list reaches the listener
                                // as ERROR, not as OK with an empty list.
                                if (queryResponse.isOk() && !queryResponse.getPurchases().isEmpty()) {
                                    QueryPurchasesTaskHandler.this.sendSuccess(queryResponse.getPurchases());
                                } else {
                                    QueryPurchasesTaskHandler.this.sendError("parse queryPurchasesOrderDetails fail.,code:" + queryResponse.getCode(), null);
                                }
                            } catch (JSONException e) {
                                QueryPurchasesTaskHandler.this.sendError("parse queryPurchasesOrderDetails fail.response body not valid", e);
                            } catch (Exception e) {
                                QueryPurchasesTaskHandler.this.sendError("parse queryPurchasesOrderDetails fail.", e);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            if (isDisposing)
                                return;
                            // Only a socket timeout is retried; other transport failures end the
                            // task with ERROR immediately.
                            if (e instanceof SocketTimeoutException) {
                                QueryPurchasesTaskHandler.this.sendRetry(-1, "request timeout");
                            } else {
                                QueryPurchasesTaskHandler.this.sendError("queryPurchasesOrderDetails fail.", e);
                            }
                        }
                    }).sendWebRequest();
        } catch (MalformedURLException e) {
            // new URL fails here when the configured API URL is invalid. It is caught before the
            // general Exception, which also covers a JSONException from building the body.
            sendError("queryPurchasesOrderDetails. url not valid", e);
        } catch (Exception e) {
            sendError("queryPurchasesOrderDetails fail.", e);
        }
    }
}
