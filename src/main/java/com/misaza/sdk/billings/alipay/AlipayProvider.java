/*
 * Connects the billing layer to the Alipay app payment SDK. run takes the "orderParams" string
 * from the bundle, and startPayTask calls PayTask.payV2 on a new background thread, first
 * switching the SDK to sandbox if the global flag says so. The raw result map is posted to a
 * main-looper Handler, which clears the running flag, wraps the map in PayResult and turns its
 * numeric status into a listener onSuccess or onError call plus a toast. The payTaskRunning flag
 * is shared by the start path and the handler, and a listener must be set before run because the
 * handler calls getListener() directly.
 */
package com.misaza.sdk.billings.alipay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.misaza.sdk.billings.api.BasePayProvider;
import com.misaza.sdk.billings.api.BillingClient;
import com.misaza.sdkbox.core.GLog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 阿里支付
 */

public class AlipayProvider extends BasePayProvider {

    /**
     * Raised when a payment thread starts and lowered only in the handler on the main thread;
     * while it is true, startPayTask returns at once.
     */
    private final AtomicBoolean payTaskRunning = new AtomicBoolean();
    /**
     * Message.what tag that lets mPayHandler recognise the result posted by the payment thread;
     * messages with any other what value are ignored.
     */
    private static final int ALIPAY_SDK_PAY_FLAG = 32000;

    public AlipayProvider(Activity activity) {
        super(activity);
    }

    @Override
    public void onActivityCreate() {
        // do nothing
    }

    @Override
    public String getPayMethodName() {
        return BillingClient.BillingPayMethods.ALIPAY;
    }

    /**
     * If the bundle has no "orderParams" key, getString returns null and that null is passed on to
     * payV2.
     */
    @Override
    public void run(Bundle bundle) {
        // 开始走流程
        startPayTask(bundle.getString("orderParams"));
    }

    private void startPayTask(final String orderParams) {
        // A repeated call while an earlier payment has not reported back is dropped, and the
        // caller gets no callback for it.
        if (payTaskRunning.get()) return;
        // set sandbox env if enable
        if (isSandbox()) {
            // The environment is set before PayTask is created so this payment uses it; this class
            // never sets it back.
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
            // 正式发布请关闭沙箱！
            GLog.logWarning("[Alipay]当前为沙箱模式.... 正式发布请关闭沙箱！");
        }
        // Raised before the thread starts so the handler, which always clears it, cannot run first
        // and leave it stuck at true.
        payTaskRunning.set(true);
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 确保子线程中调用同步支付接口
                PayTask alipay = new PayTask(getActivity());
                // payV2 blocks until the Alipay flow ends, which is why it runs on its own thread
                // and not on the UI thread.
                Map<String, String> result = alipay.payV2(orderParams, true);

                Message msg = new Message();
                msg.what = ALIPAY_SDK_PAY_FLAG;
                msg.obj = result;
                // Sending through the main-looper handler moves listener callbacks and toasts onto
                // the UI thread.
                mPayHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
        GLog.logWarning("[Alipay]唤起支付宝app");
    }

    private final Handler mPayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ALIPAY_SDK_PAY_FLAG) {
                // Cleared before any branch runs, so a new payment can start even if listener code
                // below throws.
                payTaskRunning.set(false);

                if (msg.obj == null) {
                    getListener().onError(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "pay result not valid");
                    return;
                }

                PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                // resultCode is 0 when resultStatus was missing or not numeric, so such results
                // end in the default branch.
                switch (payResult.getResultCode()) {
                    case 9000: {
                        // Code 9000 gives onSuccess only if the parsed result has a non-empty
                        // sign; the toast below is shown in both sub-cases.
                        if (validatePayResult(payResult)) {
                            getListener().onSuccess();
                        } else {
                            getListener().onError(BillingClient.BillingResponseCode.ERROR, "pay result not valid");
                        }
                        Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 6001: {
                        getListener().onError(BillingClient.BillingResponseCode.USER_CANCELED, "user cancel");
                        Toast.makeText(getActivity(), "支付取消", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Codes 8000 and 6004 are passed on as onSuccess without the sign check, and
                    // the log line points to the server notification.
                    case 8000:
                    case 6004: {
                        GLog.logWarning("alipay pay is processing, check server notify");
                        getListener().onSuccess();
                        break;
                    }
                    default:
                        Toast.makeText(getActivity(), "支付过程中发生错误", Toast.LENGTH_SHORT).show();
                        getListener().onError(BillingClient.BillingResponseCode.ERROR, "alipay error:" + payResult.getResultCode());
                        GLog.logError("alipay pay sdk error:" + payResult.toString());
                        break;
                }
            }
        }
    };

    /**
     * Checks only that the result JSON was parsed and that its sign field is non-empty; any
     * exception counts as invalid.
     */
    private boolean validatePayResult(PayResult payResult) {
        if (payResult == null) return false;
        try {
            if (payResult.getResultData() == null) return false;
            if (TextUtils.isEmpty(payResult.getResultData().getSign())) return false;
        } catch (Throwable ignored) {
            return false;
        }
        return true;
    }
}
