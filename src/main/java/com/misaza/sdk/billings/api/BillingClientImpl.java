/*
 * BillingClient implementation created by BillingClient.Builder. The constructor initialises
 * DialogX and the payment SDK providers. The setters store user data in one BillingCacheProvider,
 * which is shared with the product, purchase and billing-flow task handlers. launchBillingFlow
 * keeps the last BillingFlowTaskHandler, so only one flow runs at a time, and endConnection stops
 * that flow. startConnection does no I/O: it reports OK at once and marks the client ready.
 */
package com.misaza.sdk.billings.api;

import android.app.Activity;
import android.text.TextUtils;

import com.kongzue.dialogx.DialogX;
import com.misaza.sdk.billings.api.internal.BillingCacheProvider;
import com.misaza.sdk.billings.api.internal.BillingFinishTransactionTaskHandler;
import com.misaza.sdk.billings.api.internal.BillingFlowTaskHandler;
import com.misaza.sdk.billings.api.internal.BillingPaymentSdkProvider;
import com.misaza.sdk.billings.api.internal.QueryProductsTaskHandler;
import com.misaza.sdk.billings.api.internal.QueryPurchasesTaskHandler;
import com.misaza.sdkbox.core.sdkbox.GameSdkServiceImpl;

import java.lang.ref.WeakReference;

class BillingClientImpl extends BillingClient {

    /**
     * Checked in launchBillingFlow, where a null listener turns every launch into ERROR.
     */
    private final PurchasesUpdatedListener purchaseUpdatedListener;
    /**
     * Holds only the most recent flow; it is used to reject overlapping launches and is stopped by
     * endConnection.
     */
    private BillingFlowTaskHandler lastBillingFlow;
    private BillingCacheProvider cacheProvider;
    private BillingPaymentSdkProvider sdkProvider;
    /**
     * Weak so the client does not keep the activity alive; queryProductsAsync passes
     * activity.get(), which is null after the activity has been collected.
     */
    private final WeakReference<Activity> activity;
    private AppConfig appConfig;

    private boolean isDisposing = false;
    private boolean isReady = false;

    public BillingClientImpl(
            Activity activity,
            AppConfig appConfig,
            PurchasesUpdatedListener listener) {
        this.activity = new WeakReference<>(activity);
        this.appConfig = appConfig;
        this.purchaseUpdatedListener = listener;
        this.cacheProvider = new BillingCacheProvider();
        DialogX.init(activity);

        // 初始化sdks
        this.sdkProvider = new BillingPaymentSdkProvider(activity, appConfig);
        // The payment providers are set up once here, and every later flow shares this
        // sdkProvider.
        this.sdkProvider.initializePaymentProviders(activity);
    }

    @Override
    public void setUser(String user) {
        // 同步初始化模式到缓存中
        setSandbox(GameSdkServiceImpl.getInstance().isSandbox());
        this.cacheProvider.setUser(user);
    }

    @Override
    public void setChannel(String channel) {
        this.cacheProvider.setChannel(channel);
    }

    @Override
    public void setOpenId(String openId) {
        this.cacheProvider.setOpenId(openId);
    }

    @Override
    public void setUnionId(String unionId) {
        this.cacheProvider.setUnionId(unionId);
    }

    @Override
    public void setSandbox(boolean sandbox) {
        this.cacheProvider.setSandbox(sandbox);
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        BillingResult result = BillingResult.newBuilder()
                .setResponseCode(BillingResponseCode.OK)
                .build();
        listener.onBillingSetupFinished(result);
        // Set only after the callback returns, so isReady() called inside onBillingSetupFinished
        // still returns false.
        isReady = true;
    }

    @Override
    public boolean isReady() {
        return isReady;
    }

    @Override
    public void queryProductsAsync(ProductResponseListener listener) {
        new QueryProductsTaskHandler(activity.get(), this.appConfig, cacheProvider, listener).run();
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, String sku) {
        // A null or empty sku returns ERROR without starting anything.
        if (purchaseUpdatedListener == null || TextUtils.isEmpty(sku)) {
            return BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.ERROR)
                    .build();
        }

        // A second launch while the previous flow is running returns ERROR; once that flow has
        // finished, the next launch replaces it.
        if (lastBillingFlow != null && lastBillingFlow.isRunning()) {
            return BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.ERROR)
                    .build();
        }

        try {
            // Cleared first so that, if the constructor throws, no stale handler is left to block
            // later launches.
            lastBillingFlow = null;
            lastBillingFlow = new BillingFlowTaskHandler(
                    activity,
                    this.appConfig,
                    this.sdkProvider,
                    this.cacheProvider,
                    sku,
                    purchaseUpdatedListener);
            lastBillingFlow.run();

            // OK only means run() returned without throwing, not that the purchase succeeded.
            return BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.OK)
                    .build();

        } catch (Exception ex) {
            return BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.ERROR)
                    .build();
        }
    }

    @Override
    public void queryPurchasesAsync(PurchasesResponseListener listener) {
        // Unlike the product query, this handler gets no activity.
        new QueryPurchasesTaskHandler(
                this.appConfig,
                this.cacheProvider,
                listener).run();
    }

    @Override
    public void finishTransaction(String purchaseToken, FinishTransactionResponseListener listener) {
        new BillingFinishTransactionTaskHandler(
                this.appConfig,
                purchaseToken,
                listener).run();
    }

    @Override
    public synchronized void endConnection() {
        isDisposing = true;

        if (lastBillingFlow != null) {
            // stop() is called whether or not the last flow is still running.
            lastBillingFlow.stop();
        }
    }
}
