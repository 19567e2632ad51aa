/*
 * Creates one Alipay and one WeChat Pay provider for an activity and looks them up either by the
 * method name each reports or by a PaymentSelectionType value. Both are put into the name map at
 * construction. initializePaymentProviders then runs their onActivityCreate on the UI thread. Both
 * lookups throw RuntimeException instead of returning null.
 */
package com.misaza.sdk.billings.api.internal;

import android.app.Activity;
import android.text.TextUtils;

import com.misaza.sdk.billings.alipay.AlipayProvider;
import com.misaza.sdk.billings.api.BasePayProvider;
import com.misaza.sdk.billings.api.BillingClient;
import com.misaza.sdk.billings.wechat.WxpayProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付提供程序
 */
public class BillingPaymentSdkProvider {
    private final Map<String, BasePayProvider> providers = new HashMap<>();

    private final BillingClient.AppConfig appConfig;

    private final AlipayProvider alipayProvider;
    private final WxpayProvider wxpayProvider;

    public BillingPaymentSdkProvider(Activity activity, BillingClient.AppConfig appConfig) {
        this.appConfig = appConfig;

        alipayProvider = new AlipayProvider(activity);
        wxpayProvider = new WxpayProvider(activity);

        // Keys come from the providers themselves; if the two report the same name, the second put
        // replaces the first.
        providers.put(alipayProvider.getPayMethodName(), alipayProvider);
        providers.put(wxpayProvider.getPayMethodName(), wxpayProvider);
    }

    public synchronized void initializePaymentProviders(Activity activity) {
        // Posted to the UI thread, so both onActivityCreate calls may run after this method has
        // already returned.
        activity.runOnUiThread(() -> {
            alipayProvider.onActivityCreate();
            wxpayProvider.onActivityCreate();
        });
    }

    public BasePayProvider getSdkByName(String name) {
        // An empty name and an unregistered name both throw, so callers never receive null.
        if (TextUtils.isEmpty(name)) {
            throw new RuntimeException("payment sdk provider: can't provide an empty sdk name");
        }
        if (providers.containsKey(name)) {
            return providers.get(name);
        } else {
            throw new RuntimeException("payment sdk provider: not found sdk for name :" + name);
        }
    }

    // 0: 支付宝，1: 微信支付
    public BasePayProvider getSdk(int type) {
        // Any value other than ALIPAY or WXPAY throws; createFlowRequestAsync reports that as an
        // ERROR result.
        switch (type) {
            case BillingClient.PaymentSelectionType.ALIPAY:
                return alipayProvider;
            case BillingClient.PaymentSelectionType.WXPAY:
                return wxpayProvider;
            default:
                throw new RuntimeException("billing sdk not found:" + type);
        }
    }
}
