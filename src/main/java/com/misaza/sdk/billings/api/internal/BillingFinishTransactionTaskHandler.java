/*
 * Sends one purchase token to the server's finish-transaction endpoint and reports the outcome to
 * a listener on the main thread. finishTransaction builds a JSON body and issues a PUT. Its
 * callbacks turn the response into a Message for a main-looper Handler, and handleResult turns
 * that into a BillingResult. Unsuccessful responses and socket timeouts are retried with a growing
 * delay. Rejected results, bad bodies and other exceptions end the task with ERROR. stop only sets
 * a flag that makes later web callbacks drop their results.
 */
package com.misaza.sdk.billings.api.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.misaza.sdk.billings.api.BillingClient;
import com.misaza.sdk.billings.api.BillingClient.BillingResponseCode;
import com.misaza.sdk.billings.api.BillingResult;
import com.misaza.sdk.billings.api.FinishTransactionResponseListener;
import com.misaza.sdk.billings.api.internal.models.PurchaseFinishTransactionResponse;
import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.core.GLog;
import com.misaza.sdkbox.core.common.SimpleWebRequest;
import com.misaza.sdkbox.core.common.SimpleWebResponse;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单完成操作
 * 完成流程：
 * 1、请求数据
 * 2、处理成功结果
 * 3、MAX_RETRY限制
 */
public class BillingFinishTransactionTaskHandler implements ITaskHandle {
    /**
     * Counts retries, not attempts, so at most six requests are sent: the first one plus five
     * retries.
     */
    private static final int MAX_RETRY = 5;
    private final BillingClient.AppConfig appConfig;
    private final String purchaseToken;
    private final FinishTransactionResponseListener listener;
    private Handler _handle;
    /**
     * Set by stop and checked only inside the web callbacks. A retry that is already scheduled
     * still sends its request, but that request's result is dropped.
     */
    private boolean isDisposing;
    /**
     * Counts the retries scheduled and is never reset, so one instance gets MAX_RETRY retries in
     * total, even across repeated run calls.
     */
    private int retryCounter = 0;
    public BillingFinishTransactionTaskHandler(BillingClient.AppConfig appConfig, String purchaseToken, FinishTransactionResponseListener listener) {
        this.appConfig = appConfig;
        this.purchaseToken = purchaseToken;
        this.listener = listener;
        // Bound to the main looper, so handleResult, and with it the listener, runs on the main
        // thread whatever thread the web callback arrives on.
        _handle = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleResult(msg);
            }
        };
    }

    // 消息类型：0 成功，6 失败，12 网络异常（可重试）
    private void handleResult(Message msg) {
        // msg.what carries a BillingResponseCode; any other value falls through without calling
        // the listener.
        switch (msg.what) {
            case BillingResponseCode.OK:
                // Success reports the token this instance was built with; msg.obj is not read.
                listener.onResponse(BillingResult.newBuilder()
                        .setResponseCode(BillingResponseCode.OK)
                        .build(), purchaseToken
                );
                break;
            case BillingResponseCode.ERROR:
                GLog.logError("finishTransaction fail,code:" + msg.getData().getInt("code")
                        + " ,error:" + msg.getData().getString("error", "")
                        + ",exception:" + msg.getData().getString("exception", ""));
                // Failures pass a null token to the listener.
                listener.onResponse(BillingResult.newBuilder()
                        .setResponseCode(BillingResponseCode.ERROR)
                        .build(), null
                );
                break;
            case BillingResponseCode.NETWORK_ERROR:
                // 可重试
                if (retryCounter < MAX_RETRY) {
                    retryCounter++;
                    // The delay grows linearly with the counter: retry 1 waits 500 + 1000 = 1500
                    // ms and retry 5 waits 5500 ms, about 17.5 s across all five.
                    new Handler(_handle.getLooper())
                            .postDelayed(
                                    () -> finishTransaction(), 500 + (retryCounter * 1000)
                            );
                } else {
                    // The code is whatever sendRetry was given: the response code of the last
                    // unsuccessful response, or -1 after a timeout.
                    int errorCode = msg.getData().getInt("code");
                    String errorMessage = msg.getData().getString("error");
                    listener.onResponse(BillingResult.newBuilder()
                            .setResponseCode(BillingResponseCode.NETWORK_ERROR)
                            .setMessage("finishTransaction connect fail,code:" + errorCode + " ,error:" + errorMessage)
                            .build(), null);

                }
                break;

        }
    }


    private void sendSuccess() {
        Message msg = new Message();
        msg.what = BillingResponseCode.OK;
        msg.obj = purchaseToken;
        _handle.sendMessage(msg);
    }

    private void sendError(String errorMessage, Exception ex) {
        Bundle b = new Bundle();
        // The bundle's code is the ERROR constant itself rather than any server code, so the log
        // in handleResult always shows that constant.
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
     * Only this path leads to a retry; sendError always ends the task.
     */
    private void sendRetry(int errorCode, String errorMessage) {
        Bundle b = new Bundle();
        b.putInt("code", errorCode);
        b.putString("error", errorMessage);
        Message msg = new Message();
        msg.what = BillingResponseCode.NETWORK_ERROR;
        msg.setData(b);
        _handle.sendMessage(msg);
    }

    public void run() {
        finishTransaction();
    }

    public void stop() {
        this.isDisposing = true;
    }

    private void finishTransaction() {
        try {
            JSONObject body = new JSONObject();
            body.put("bundleId", appConfig.getBundleId());
            body.put("appId", appConfig.getAppId());
            body.put("appSecret", appConfig.getAppSecret());
            body.put("purchaseToken", purchaseToken);

            // The endpoint path is joined onto the configured base URL. A malformed base URL is
            // caught below as its own ERROR message.
            URL url = AppUtils.combineUrl(new URL(appConfig.getApiUrl()), "api/v1/purchase/finish_transaction");
            SimpleWebRequest.put(url)
                    .setJsonContent(body)
                    .callback(new SimpleWebRequest.Callback() {
                        @Override
                        public void onResponse(SimpleWebResponse response) {
                            if (isDisposing) {
                                return;
                            }
                            // An unsuccessful response counts as retryable, unlike a body that
                            // fails to parse.
                            if (!response.isSuccessful()) {
                                sendRetry(response.getResponseCode(), response.getErrorMessage());
                            } else {
                                try {
                                    PurchaseFinishTransactionResponse resp = new PurchaseFinishTransactionResponse(response.getBody());
                                    // A server OK without a purchase token still counts as
                                    // failure.
                                    if (!resp.isOk() || TextUtils.isEmpty(resp.getPurchaseToken())) {
                                        sendError("finishTransaction fail.,code:" + resp.getCode(), null);
                                    } else {
                                        sendSuccess();
                                    }
                                } catch (JSONException jex) {
                                    sendError("finishTransaction fail.response body not valid", jex);
                                } catch (Exception ex) {
                                    sendError("finishTransaction fail.", ex);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Exception ex) {
                            if (isDisposing) {
                                return;
                            }
                            // Only socket timeouts are retried; every other transport exception
                            // ends with ERROR.
                            if (ex instanceof SocketTimeoutException) {
                                sendRetry(-1, "finishTransaction request timeout");
                            } else {
                                sendError("finishTransaction fail.", ex);
                            }
                        }
                    })
                    .sendWebRequest();
        } catch (MalformedURLException mex) {
            sendError("finishTransaction fail. url not valid", mex);
        } catch (Exception ex) {
            sendError("finishTransaction fail.", ex);
        }
    }
}
