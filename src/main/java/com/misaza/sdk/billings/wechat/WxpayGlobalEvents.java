/*
 * Process-wide singleton that owns the WeChat API handle and routes pay responses to the one
 * listener set by the provider. registerWx loads the SDK config, reads the app id, creates and
 * registers the API, and registers a refresh receiver. The entry activity then feeds intents
 * through handleIntent. onResp maps the WeChat error code to the listener's success or error
 * callback. Without a configured app id, registration returns null and intents are not handled.
 */
package com.misaza.sdk.billings.wechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.misaza.sdk.billings.api.BasePayProvider;
import com.misaza.sdk.billings.api.BillingClient;
import com.misaza.sdkbox.core.GLog;
import com.misaza.sdkbox.core.sdkbox.SdkConfigReader;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxpayGlobalEvents {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile WxpayGlobalEvents instance;
    /**
     * Only one listener is kept. Each addListener call replaces the last one, and responses go to
     * whichever was set most recently.
     */
    private BasePayProvider.PayListener payListener;


    public static WxpayGlobalEvents getInstance() {
        if (instance == null) {
            synchronized (WxpayGlobalEvents.class) {
                if (instance == null) {
                    instance = new WxpayGlobalEvents();
                }
            }
        }
        return instance;
    }

    private WxpayGlobalEvents() {

    }

    /**
     * Hash of the activity the API handle was created for, where -1 means none yet. It is used
     * only to notice a change of activity.
     */
    private int lastActivityHash = -1;
    private IWXAPI api;

    public IWXAPI registerWx(Activity activity) {
        try {
            // A different activity drops the cached handle, so a new one is created with that
            // activity as context.
            if (lastActivityHash != activity.hashCode()) {
                api = null;
            }
            // A cached handle is reused only while getWXAppSupportAPI reports a non-zero value.
            // Zero forces it to be re-created.
            if (api != null && api.getWXAppSupportAPI() != 0) {
                return api;
            }
            try {
                SdkConfigReader.loadConfigs(activity);
            } catch (Exception e) {
                // The outer catch takes this exception, so a config load failure makes registerWx
                // return the current api value instead of throwing.
                throw new RuntimeException(e);
            }
            String appId = getAppId();
            if (TextUtils.isEmpty(appId)) {
                GLog.logError("微信支付 appId为空，已禁用微信支付功能");
                return null;
            }
            api = WXAPIFactory.createWXAPI(activity, appId, true);
            api.registerApp(appId);
            lastActivityHash = activity.hashCode();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 on, registering for a broadcast from another app needs an
                // explicit exported flag.
                activity.registerReceiver(receiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(receiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
            }
            GLog.log("[WxpayGlobalEvents]registerWx (appId:" + appId);
            return api;
        } catch (Exception e) {
            // Any failure returns whatever handle is cached, possibly null.
            return api;
        }
    }

    // Re-registers the app when WeChat asks for a refresh
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String appId = getAppId();
            if (api == null || TextUtils.isEmpty(appId)) {
                return;
            }
            api.registerApp(appId);
        }
    };

    public void onWXEntryActivityCreate(Activity activity) {
        try {
            SdkConfigReader.loadConfigs(activity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (TextUtils.isEmpty(getAppId())) {
            GLog.logError("微信支付 appId为空，已禁用微信支付功能");
            return;
        }
        // The intent is handled only if registerWx already produced a handle in this process.
        // Otherwise it is ignored.
        if (api != null) {
            // The activity must implement IWXAPIEventHandler, or this cast throws
            // ClassCastException.
            api.handleIntent(activity.getIntent(), (IWXAPIEventHandler) activity);
        }
        GLog.log("[WxpayGlobalEvents]onWXEntryActivityCreate");
    }

    public void onWXEntryNewIntent(Activity activity, Intent intent) {
        if (api != null) {
            api.handleIntent(intent, (IWXAPIEventHandler) activity);
        }
    }

    synchronized public void addListener(BasePayProvider.PayListener payListener) {
        this.payListener = payListener;
    }

    private static String getAppId() {
        // Returns the configured value as is. An empty result is logged, and callers treat it as
        // WeChat pay being disabled.
        String appId = SdkConfigReader.getString("gamesdk.wechat.appid");
        if (TextUtils.isEmpty(appId)) {
            GLog.logError("[WxpayGlobalEvents]gamesdk.wechat.appid not defined in sdk config");
        }
        return appId;
    }

    public void onResp(BaseResp resp) {
        try {
            // 5: pay response type
            if (resp.getType() != 5) {
                return;
            }
            // With no listener set, the response is dropped.
            if (this.payListener == null) {
                return;
            }
            // errCode 0 means success and -2 means the user cancelled. Any other code becomes a
            // generic ERROR carrying the WeChat code and message.
            if (resp.errCode == 0) {
                this.payListener.onSuccess();
            } else if (resp.errCode == -2) {
                this.payListener.onError(BillingClient.BillingResponseCode.USER_CANCELED, "user cancel");
            } else {
                this.payListener.onError(BillingClient.BillingResponseCode.ERROR, "errCode:" + resp.errCode + ",errStr:" + resp.errStr);
            }
        } catch (Exception e) {
            // Exceptions thrown from the listener callbacks are logged here and not rethrown.
            GLog.logError("[WxpayGlobalEvents]on resp Error:" + resp.errCode + "," + resp.errStr + e);
        }
    }
}
