/*
 * Store channel plugin with no backing service. It reports no anti-addiction or in-app purchase
 * support, passes every anti-addiction check and logs users in locally under a random identity.
 */
package com.misaza.sdkbox.plugin;

import com.misaza.sdkbox.core.sdkbox.GameSdkService;
import com.misaza.sdkbox.core.sdkbox.IStoreSdkPlugin;
import com.misaza.sdkbox.core.sdkbox.LocalUser;
import com.misaza.sdkbox.core.sdkbox.SdkChannelPlugin;
import com.misaza.sdkbox.core.sdkbox.iap.IGamePurchaseManager;
import com.misaza.sdkbox.core.sdkbox.login.ILoginResultCallback;
import com.misaza.sdkbox.core.utils.TaskCallback;

import java.util.UUID;

public class EmptySdkChannelPlugin extends SdkChannelPlugin implements IStoreSdkPlugin {
    @Override
    public void onCreate() {

    }

    @Override
    public String getChannelName() {
        return "none";
    }

    @Override
    public SdkChannelPlugin asPlugin() {
        return this;
    }

    @Override
    public void checkAntiAddiction(TaskCallback callback) {
        // Reports the check as passed with GameSdkService.Const.OK straight away; a null callback
        // is ignored.
        if (callback != null) callback.onCallback(GameSdkService.Const.OK, "ok");
    }

    @Override
    public boolean isAntiAddictionIntegrated() {
        return false;
    }

    @Override
    public boolean isIAPIntegrated() {
        return false;
    }

    @Override
    public IGamePurchaseManager getPurchaseManager() {
        // No purchase manager, in line with isIAPIntegrated returning false.
        return null;
    }

    /**
     * Empty: the callback passed here is not invoked.
     */
    @Override
    public void checkPaymentLimit(long productAmount, TaskCallback callback) {

    }

    @Override
    public void submitPaymentResult(String currency, long amount) {

    }

    @Override
    public void startLogin(ILoginResultCallback callback) {
        // The user is created and stored only when a callback is given. Each call stores a new
        // authenticated user under channel "none" with a fresh random UUID openId, then reports
        // success.
        if (callback != null) {
            LocalUser user = new LocalUser();
            user.setChannel(getChannelName());
            user.setOpenId(UUID.randomUUID().toString());
            user.setAuthenticated(true);
            getStorageProvider().setLocalUser(user);
            callback.onLoginSuccess();
        }
    }

    @Override
    public void logout() {

    }

}
