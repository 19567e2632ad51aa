package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat OpenSDK (a billing service, not rebuilt). As the WeChat app would, a
 * request is answered by starting the app's "wxapi.WXPayEntryActivity" with the answer in the
 * intent: unpaid (-2, user cancel) unless a test's own call set errCode 0.
 */
public class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String EXTRA_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";

    private static int nextErrCode = -2;

    /**
     * For tests: the errCode of the next answer.
     */
    public static void answerNextRequest(int errCode) {
        nextErrCode = errCode;
    }

    /**
     * The appId and checkSignature arguments are ignored in this stub, whereas the OpenSDK uses
     * them.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            @Override
            public int getWXAppSupportAPI() {
                // Gives a fixed number when WeChat is installed, whereas the OpenSDK reads the
                // level from the installed app.
                return isWXAppInstalled() ? 0x28000000 : 0;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled() || !req.checkArgs()) {
                    return false;
                }
                int errCode = nextErrCode;
                nextErrCode = -2;
                String packageName = context.getPackageName();
                Intent intent = new Intent()
                        .setComponent(new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity"))
                        .putExtra(EXTRA_TYPE, req.getType())
                        .putExtra(EXTRA_ERR_CODE, errCode)
                        .putExtra(EXTRA_ERR_STR, errCode == 0 ? "" : "user cancel")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Here the app's own entry activity answers at once, whereas the OpenSDK passes
                // the request to WeChat, which answers after the user acts.
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                handler.onResp(new BaseResp(intent.getIntExtra(EXTRA_TYPE, 0),
                        intent.getIntExtra(EXTRA_ERR_CODE, -1), intent.getStringExtra(EXTRA_ERR_STR)));
                return true;
            }
        };
    }
}
