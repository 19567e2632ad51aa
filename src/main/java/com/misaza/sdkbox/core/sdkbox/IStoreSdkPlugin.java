/*
 * Contract for a store plugin: login and logout, purchase manager, local storage, and
 * anti-addiction checks and payment reports, used through the main plugin that
 * ChannelPluginFactory selects.
 */
package com.misaza.sdkbox.core.sdkbox;

import com.misaza.sdkbox.core.sdkbox.iap.IGamePurchaseManager;
import com.misaza.sdkbox.core.sdkbox.login.ILoginResultCallback;
import com.misaza.sdkbox.core.utils.TaskCallback;

public interface IStoreSdkPlugin {
    /**
     * 返回自己作为普通插件
     */
    public SdkChannelPlugin asPlugin();

    public String getChannelName();

    public IGamePurchaseManager getPurchaseManager();

    public SdkStorageProvider getStorageProvider();

    public boolean isAntiAddictionIntegrated();

    /**
     * GameSdkServiceImpl always passes "CNY" as the currency.
     */
    public void submitPaymentResult(String currency, long amount);

    public boolean isIAPIntegrated();

    public void checkAntiAddiction(TaskCallback callback);

    public void checkPaymentLimit(long productAmount, TaskCallback callback);

    public void logout();

    public void startLogin(ILoginResultCallback callback);
}
