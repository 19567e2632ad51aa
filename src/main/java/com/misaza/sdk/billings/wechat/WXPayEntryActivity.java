/*
 * Activity that the WeChat SDK opens to deliver results. It passes its start intent and any later
 * intents to WxpayGlobalEvents, which dispatches them back to this activity as the event handler.
 * It closes itself once a response has been relayed.
 */
package com.misaza.sdk.billings.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxpayGlobalEvents.getInstance().onWXEntryActivityCreate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent before that intent is handled.
        setIntent(intent);
        WxpayGlobalEvents.getInstance().onWXEntryNewIntent(this, intent);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        WxpayGlobalEvents.getInstance().onResp(resp);
        // The activity closes only after the response has been forwarded to the pay listener.
        finish();
    }
}
