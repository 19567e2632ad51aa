/*
 * Fetches the app's product list from the billing server and hands it to a ProductResponseListener
 * on the main thread. run builds a JSON body from the AppConfig and sends a PUT to the products
 * endpoint. The web callback turns each outcome into a Message posted to a main-looper Handler,
 * and handleResult makes the single listener call. A successful parse also writes the product list
 * into the BillingCacheProvider before the listener hears of it. stop sets a flag that makes later
 * web callbacks do nothing.
 */
package com.misaza.sdk.billings.api.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.misaza.sdk.billings.api.BillingClient;
import com.misaza.sdk.billings.api.BillingClient.BillingResponseCode;
import com.misaza.sdk.billings.api.BillingResult;
import com.misaza.sdk.billings.api.ProductResponseListener;
import com.misaza.sdk.billings.api.internal.models.PurchaseQueryProductsResponse;
import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.core.GLog;
import com.misaza.sdkbox.core.common.SimpleWebRequest;
import com.misaza.sdkbox.core.common.SimpleWebResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QueryProductsTaskHandler implements ITaskHandle {
    private final Context context;
    private final ProductResponseListener listener;
    private final Handler _handle;
    BillingClient.AppConfig appConfig;
    BillingCacheProvider cacheProvider;

    public QueryProductsTaskHandler(Context context, BillingClient.AppConfig appConfig, BillingCacheProvider cacheProvider, ProductResponseListener listener) {
        this.context = context;
        this.listener = listener;
        this.appConfig = appConfig;
        this.cacheProvider = cacheProvider;
        // Bound to the main looper, so handleResult, and with it every listener call, runs on the
        // main thread whichever thread posted the message.
        _handle = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleResult(msg);
            }
        };
    }

    public Context getContext() {
        return this.context;
    }

    // Message codes: 0 = success, 6 = error, 12 = http failure
    private void handleResult(Message msg) {
        switch (msg.what) {
            // An HTTP response that was not successful: the status and server message are logged,
            // but the listener receives ERROR with that message, not NETWORK_ERROR, and an empty
            // list rather than null.
            case BillingResponseCode.NETWORK_ERROR: {
                int errorCode = msg.getData().getInt("code");
                String errorMessage = msg.getData().getString("error", "");
                GLog.logError("queryProductsAsync fail, http status:" + errorCode + "," + errorMessage);
                listener.onProductDetailsResponse(
                        BillingResult.newBuilder()
                                .setResponseCode(BillingResponseCode.ERROR)
                                .setMessage(errorMessage)
                                .build(),
                        new ArrayList<>());
                break;
            }
            case BillingResponseCode.OK: {
                listener.onProductDetailsResponse(
                        BillingResult.newBuilder()
                                .setResponseCode(BillingResponseCode.OK)
                                .build(),
                        (List) msg.obj
                );
                break;
            }
            // Reached from sendError, whose "code" is always the ERROR constant itself; the
            // exception text, if any, is logged only and never reaches the listener.
            case BillingResponseCode.ERROR: {
                int errorCode = msg.getData().getInt("code");
                String stringError = msg.getData().getString("error", "");
                String exception = msg.getData().getString("exception", "");
                GLog.logError("queryProductsAsync fail ,code:" + errorCode + " ,error:" + stringError + " ,exception:" + exception);
                listener.onProductDetailsResponse(
                        BillingResult.newBuilder()
                                .setResponseCode(BillingResponseCode.ERROR)
                                .setMessage(stringError)
                                .build(),
                        new ArrayList<>());
                break;
            }
        }
    }

    /**
     * Returns this so a caller can keep the handle for a later stop. A failure before the request
     * goes out is still posted through the Handler, so the listener is called asynchronously,
     * never from inside run.
     */
    public QueryProductsTaskHandler run() {
        try {
            JSONObject data = new JSONObject();
            data.put("bundleId", appConfig.getBundleId());
            data.put("appId", appConfig.getAppId());
            data.put("appSecret", appConfig.getAppSecret());
            SimpleWebRequest.put(AppUtils.combineUrl(new URL(appConfig.getApiUrl()), "api/v1/purchase/products")).setJsonContent(data).callback(new SimpleWebRequest.Callback() {
                @Override
                public void onResponse(SimpleWebResponse response) {
                    if (isDisposing)
                        return;
                    if (!response.isSuccessful()) {
                        sendNetworkError(response.getResponseCode(), response.getErrorMessage());
                    } else {
                        handleResponse(response.getBody());
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    if (isDisposing)
                        return;
                    sendError("http request fail", e);
                }
            }).sendWebRequest();
        } catch (MalformedURLException e) {
            // new URL throws this when getApiUrl is not a valid URL. It must be caught before the
            // general Exception, which also takes a JSONException from data.put and anything
            // thrown while sending.
            sendError("http request url not valid", e);
        } catch (Exception e) {
            sendError("http request fail", e);
        }
        return this;
    }

    private boolean isDisposing = false;

    /**
     * Does not cancel the request or remove messages already posted to the Handler; it only makes
     * the web callbacks return early from then on, so the listener may never be called.
     */
    public void stop() {
        isDisposing = true;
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

    private void sendNetworkError(int code, String err) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("error", err);
        Message msg = new Message();
        msg.what = BillingResponseCode.NETWORK_ERROR;
        msg.setData(bundle);
        _handle.sendMessage(msg);
    }

    private void handleResponse(String json) {
        Bundle bundle = new Bundle();
        Message msg = new Message();
        // A null or empty body is reported as ERROR without attempting to parse it.
        if (TextUtils.isEmpty(json)) {
            sendError("response body is empty", null);
            return;
        }
        try {
            var response = new PurchaseQueryProductsResponse(json);
            if (response.isOk()) {
                msg.what = BillingResponseCode.OK;
                msg.obj = response.getProductDetails();
                msg.setData(bundle);
                // The cache is updated before the message is posted, so when the listener runs it
                // can read the same product list back from the cache.
                cacheProvider.updateProducts(response.getProductDetails());
                _handle.sendMessage(msg);
            } else {
                // The server answered with HTTP success but isOk is false; its error code goes
                // into the message text the listener receives.
                sendError("response error, code:" + response.getErrCode(), null);
            }
        } catch (Exception e) {
            sendError("response body not valid", e);
        }
    }
}
