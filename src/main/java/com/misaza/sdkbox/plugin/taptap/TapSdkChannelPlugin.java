/*
 * Connects the game SDK framework to the TapTap SDK. It initializes TapTap on the UI thread at
 * creation, logs the player in and copies the account into the stored LocalUser, and runs
 * compliance (anti-addiction) startup, mapping its result codes onto framework restriction codes.
 * It also gates and reports payments through TapTap compliance. Login state lives in the TapTap
 * SDK and is mirrored into the storage provider's LocalUser by checkCurrentUserData.
 * checkAntiAddiction needs a logged-in player: it registers the shared compliance listener and
 * replaces antiAddictionInitCallback, the object that listener forwards to. Payment checks and
 * reports do nothing useful until a compliance result of 500 has set isAntiAddictionInitialized.
 */
package com.misaza.sdkbox.plugin.taptap;

import android.app.Activity;
import android.text.TextUtils;

import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.core.GLog;
import com.misaza.sdkbox.core.sdkbox.GameSdkService;
import com.misaza.sdkbox.core.sdkbox.IStoreSdkPlugin;
import com.misaza.sdkbox.core.sdkbox.LocalUser;
import com.misaza.sdkbox.core.sdkbox.SdkChannelPlugin;
import com.misaza.sdkbox.core.sdkbox.SdkConfigReader;
import com.misaza.sdkbox.core.sdkbox.iap.IGamePurchaseManager;
import com.misaza.sdkbox.core.sdkbox.login.ILoginResultCallback;
import com.misaza.sdkbox.core.sdkbox.login.LoginError;
import com.misaza.sdkbox.core.utils.TaskCallback;
import com.misaza.sdkbox.core.utils.ValueTask;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.bean.CheckPaymentResult;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TapSdkChannelPlugin extends SdkChannelPlugin implements IStoreSdkPlugin {
    /**
     * Keys read by initSdk through SdkConfigReader; if the client id or token is empty,
     * initialization stops and no purchase manager is created.
     */
    private static final String K_PROP_TAP_CLIENT_ID = "tap.oauth.client_id";
    private static final String K_PROP_TAP_CLIENT_TOKEN = "tap.oauth.client_token";
    private static final String K_PROP_TAP_REGION = "tap.region";
    /**
     * Assigned only at the end of a successful initSdk, so getPurchaseManager returns null before
     * onCreate's posted task runs or when the config is incomplete.
     */
    private PurchaseManagerImpl _purchaseManager;

    /**
     * Receiver for compliance results, replaced on every checkAntiAddiction call, so only the
     * latest caller is notified; while it is null the listener only logs and sets the initialized
     * flag.
     */
    private ValueTask<Integer> antiAddictionInitCallback;
    /**
     * Single listener registered with TapTapCompliance; it moves to the UI thread and turns each
     * result code into onSuccess (500 only) or onFail with a reason text.
     */
    private final TapTapComplianceCallback antiAddictionCallback = new TapTapComplianceCallback() {
        @Override
        public void onComplianceResult(int code, Map<String, ?> extra) {
            runOnUIThread(() -> {
                switch (code) {
                    case 500: {
                        GLog.log("[TapTap-AntiAddiction]防沉迷登陆成功");
                        // Only this branch sets the flag that checkPaymentLimit and
                        // submitPaymentResult require, and it is set even when no callback is
                        // attached.
                        isAntiAddictionInitialized.set(true);
                        if(antiAddictionInitCallback != null)
                            antiAddictionInitCallback.onSuccess(code);
                        break;
                    }
                    case 1000: {
                        if(antiAddictionInitCallback != null)
                            antiAddictionInitCallback.onFail(code, "account_exit");
                        break;
                    }
                    case 1001: {
                        if(antiAddictionInitCallback != null)
                            antiAddictionInitCallback.onFail(code, "account_switch");
                        break;
                    }
                    // 1030 and 1100 arrive with the same message; checkAntiAddiction tells them
                    // apart by code.
                    case 1030:
                    case 1100:
                        if(antiAddictionInitCallback != null)
                            antiAddictionInitCallback.onFail(code, "login_age restricted");
                        break;
                    case 1050: {
                        if(antiAddictionInitCallback != null)
                            antiAddictionInitCallback.onFail(code, "login_time_restricted");
                        break;
                    }
                    // Any other code, including 9002 and 1200 which checkAntiAddiction handles
                    // specially, arrives with the message unknown_error.
                    default://防沉迷失败原因
                        if(antiAddictionInitCallback != null)
                            antiAddictionInitCallback.onFail(code, "unknown_error");
                        break;
                }
            });
        }
    };

    /**
     * Starts false and is read from payment methods without holding the object lock, hence the
     * atomic.
     */
    private final AtomicBoolean isAntiAddictionInitialized = new AtomicBoolean(false);

    @Override
    public String getChannelName() {
        // Same value that checkCurrentUserData stores as the LocalUser channel.
        return "tap";
    }

    @Override
    public void onCreate() {
        // initSdk is posted, so it runs after onCreate returns; until then the purchase manager is
        // null.
        getActivity().runOnUiThread(()-> initSdk(getActivity()));
    }

    private void initSdk(Activity activity) {
        String clientId = SdkConfigReader.getString(K_PROP_TAP_CLIENT_ID);
        String clientToken = SdkConfigReader.getString(K_PROP_TAP_CLIENT_TOKEN);
        // The region number is passed unchanged into TapTapSdkOptions.
        int region = SdkConfigReader.getInt(K_PROP_TAP_REGION);
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientToken)) {
            GLog.logError("clientId or clientToken is empty!!! ");
            return;
        }

        // 配置开发者信息
        TapTapSdkOptions tapTapSdkOptions = new TapTapSdkOptions(clientId, clientToken, region);

        tapTapSdkOptions.setEnableLog(false);

        // 初始化 SDK
        TapTapSdk.init(activity, tapTapSdkOptions, new TapTapComplianceOptions(false, true));

        // Built only after TapTap init, using the same activity.
        this._purchaseManager = new PurchaseManagerImpl(activity);
    }

    /**
     * Mirrors the TapTap SDK's current account into the stored LocalUser, reusing the existing
     * record or creating one, marking it authenticated and filling the ids and tokens; with no
     * current account the stored user is reset. Synchronized with login, anti-addiction and logout
     * so they do not interleave their updates.
     */
    private synchronized void checkCurrentUserData() {
        TapTapAccount user = TapTapLogin.getCurrentTapAccount();
        if (user != null) {
            String unionId = user.getUnionId();
            String objectId = user.getUnionId();
            // The session token is the TapTap access token serialized by AccessTokenHelper to JSON
            // and then Base64-encoded.
            String sessionToken = AppUtils.encodeBase64(AccessTokenHelper.toJson(user.getAccessToken()));
            // Reusing the stored record keeps fields this method does not set, such as the
            // anti-addiction values.
            LocalUser existingUser = this.getStorageProvider().getLocalUser();
            if (existingUser == null) {
                existingUser = new LocalUser();
            }
            existingUser.setAuthenticated(true);
            existingUser.setChannel("tap");
            existingUser.setObjectId(objectId);
            existingUser.setOpenId(unionId);
            existingUser.setUnionId(unionId);
            existingUser.setAccessToken("access_token");
            existingUser.setSessionToken(sessionToken);
            this.getStorageProvider().setLocalUser(existingUser);
        } else {
            this.getStorageProvider().resetLocalUser();
        }
    }

    /**
     * Reuses an existing TapTap session without showing UI; otherwise it opens TapTap login with
     * the public_profile and basic_info scopes. Outcomes from the login UI reach callback on the
     * UI thread, while the already-logged-in path calls it on the caller's thread.
     */
    @Override
    public synchronized void startLogin(ILoginResultCallback callback){
        TapTapAccount user = TapTapLogin.getCurrentTapAccount();
        if (user == null) {
            //SDK内存账号不存在，必须把sdk内存中的bearToken清除
            if (!TextUtils.isEmpty(TapTapCompliance.getCurrentAccessToken())) {
                TapTapCompliance.exit();
            }
            TapTapLogin.loginWithScopes(
                    getActivity(),
                    new String[]{"public_profile", "basic_info"},
                    new TapTapCallback<TapTapAccount>() {
                        @Override
                        public void onSuccess(final TapTapAccount account) {
                            // A null account is reported as LOGIN_FAIL with sub-code 0 rather than
                            // as success.
                            runOnUIThread(()-> {
                                if (account != null) {
                                    handleLoginProcess(callback);
                                } else {
                                    if (callback != null)
                                        callback.onLoginError(new LoginError(LoginError.LOGIN_FAIL, 0, "null TDSUser"));
                                }
                            });
                        }

                        @Override
                        public void onFail(TapTapException exception) {
                            runOnUIThread(()-> {
                                // Failure (sub-code 1) and cancel (sub-code 2) both clear the
                                // stored user so no earlier login remains recorded.
                                getStorageProvider().resetLocalUser();
                                GLog.logError(exception.toString());
                                if (callback != null)
                                    callback.onLoginError(new LoginError(LoginError.LOGIN_FAIL, 1, exception.toString()));
                            });
                        }

                        @Override
                        public void onCancel() {
                            runOnUIThread(()-> {
                                getStorageProvider().resetLocalUser();
                                GLog.logWarning("user cancel");
                                if (callback != null)
                                    callback.onLoginError(new LoginError(LoginError.LOGIN_FAIL, 2, "USER CANCEL"));
                            });
                        }
                    });
        } else {
            handleLoginProcess(callback);
        }
    }

    /**
     * Refreshes LocalUser from the TapTap account before reporting success, so the stored user is
     * already updated when onLoginSuccess fires.
     */
    private synchronized void handleLoginProcess(ILoginResultCallback callback) {
        checkCurrentUserData();
        if (callback != null)
            callback.onLoginSuccess();
    }

    /**
     * Every SDK result in this class is handed back through here so callers and LocalUser are
     * touched on the activity's UI thread.
     */
    private void runOnUIThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    /**
     * Starts TapTap compliance for the current player and reports one framework code through
     * callback. It refreshes LocalUser first, registers the shared listener and installs a new
     * antiAddictionInitCallback that writes age range, restriction flag and limit level into that
     * LocalUser. Only then is startup called with the open id.
     */
    @Override
    public synchronized void checkAntiAddiction(TaskCallback callback) {
        checkCurrentUserData();
        LocalUser localUserRef = getStorageProvider().getLocalUser();

        // Registered on every call; the listener reads antiAddictionInitCallback at result time,
        // and that field is assigned below before startup is invoked.
        TapTapCompliance.registerComplianceCallback(antiAddictionCallback);

        antiAddictionInitCallback = new ValueTask<Integer>() {
            @Override
            public void onSuccess(final Integer code) {
                runOnUIThread(()-> {
                    // Only 500 is forwarded to onSuccess by the listener; for any other value this
                    // branch would leave callback uncalled.
                    if (code == 500) {
                        localUserRef.setAakRestricted(false);
                        localUserRef.setAakUserLimit(0);
                        localUserRef.setAakAgeRange(TapTapCompliance.getAgeRange());
                        if (callback != null)
                            callback.onCallback(GameSdkService.Const.OK, "ok");
                    }
                });
            }

            @Override
            public void onFail(final int code, final String message) {
                runOnUIThread(()-> {
                    // Limit levels written here: 1 for an age denial (1100, 1030), 2 for a time
                    // limit (1050), and 4 for exit, switch, failed real-name and 1200; the age
                    // range is -1 wherever it is not read from TapTap.
                    switch (code) {
                        case 1000:
                        case 1001:
                            localUserRef.setAakAgeRange(-1);
                            localUserRef.setAakRestricted(true);
                            localUserRef.setAakUserLimit(4);
                            if (callback != null)
                                callback.onCallback(GameSdkService.Const.USER_RESTRICT_LOGOUT, "logout");
                            break;
                        case 1100://未成年弹框
                            localUserRef.setAakAgeRange(TapTapCompliance.getAgeRange());
                            localUserRef.setAakRestricted(true);
                            localUserRef.setAakUserLimit(1);
                            if (callback != null)
                                callback.onCallback(GameSdkService.Const.USER_RESTRICT_TYPE_DENY, message);
                            break;
                        case 1030:
                            localUserRef.setAakRestricted(true);
                            localUserRef.setAakAgeRange(TapTapCompliance.getAgeRange());
                            // 已处于该限制时不重复通知
                            if (localUserRef.getAakUserLimit() != 1) {
                                // Example: a first 1030 sets limit 1 and notifies the caller; a
                                // second 1030 with limit already 1 only refreshes the age range
                                // and flag.
                                localUserRef.setAakUserLimit(1);
                                if (callback != null)
                                    callback.onCallback(GameSdkService.Const.USER_RESTRICT_TYPE_DENY, message);
                            }
                            break;
                        case 1050: {
                            //未成年弹框
                            localUserRef.setAakRestricted(true);
                            localUserRef.setAakAgeRange(TapTapCompliance.getAgeRange());
                            localUserRef.setAakUserLimit(2);
                            if (callback != null)
                                callback.onCallback(GameSdkService.Const.USER_RESTRICT_TYPE_LIMIT, message);
                            break;
                        }
                        case 9002: {//实名认证失败，实名窗口关闭
                            localUserRef.setAakRestricted(true);
                            localUserRef.setAakAgeRange(TapTapCompliance.getAgeRange());
                            localUserRef.setAakUserLimit(4);
                            if (callback != null)
                                callback.onCallback(GameSdkService.Const.USER_RESTRICT_NO_REAL_NAME, message);
                            GLog.logError("[TapSDK]实名认证失败 ，实名窗口关闭");
                            break;
                        }
                        case 1200: {
                            localUserRef.setAakRestricted(true);
                            localUserRef.setAakAgeRange(-1);
                            localUserRef.setAakUserLimit(4);
                            if (callback != null)
                                callback.onCallback(GameSdkService.Const.USER_RESTRICT_ERROR, message);
                            GLog.logError("[TapSDK]实名认证失败 INVALID_CLIENT_OR_NETWORK_ERROR");
                            break;
                        }
                        default:
                            // Unknown codes only clear the age range; the restriction flag and
                            // limit keep their earlier values.
                            localUserRef.setAakAgeRange(-1);
                            if (callback != null)
                                callback.onCallback(GameSdkService.Const.USER_RESTRICT_ERROR, "code:" + code);
                            break;
                    }
                });
            }
        };

        // Example: with no stored open id, onFail(1000) sets age range -1, restricted true and
        // limit 4, then reports USER_RESTRICT_LOGOUT on the UI thread without contacting TapTap.
        if(TextUtils.isEmpty(localUserRef.getOpenId())) {
            antiAddictionInitCallback.onFail(1000, "open id is empty");
            return;
        }

        // The result arrives later through antiAddictionCallback, which forwards it to the
        // callback installed above.
        TapTapCompliance.startup(getActivity(), localUserRef.getOpenId());
    }

    @Override
    public boolean isAntiAddictionIntegrated() {
        return true;
    }

    /**
     * Ends compliance, clears the stored user, then logs out of TapTap; an exception is logged and
     * swallowed, and the steps after the failing one do not run.
     */
    @Override
    public synchronized void logout() {
        try {
            TapTapCompliance.exit();
            this.getStorageProvider().resetLocalUser();
            TapTapLogin.logout();
        } catch (Exception e) {
            GLog.logError("log out fail," + e);
        }
    }

    /**
     * Decides whether a purchase of priceCents may proceed. It refuses with
     * PAYMENT_RESTRICT_TYPE_LIMIT before compliance has returned 500, without a TapTap account, or
     * when the amount is outside 1..Integer.MAX_VALUE. Players with an age range of 18 or more are
     * approved at once; otherwise TapTap compliance is asked, and its status, cancel and failure
     * map to OK, limit, cancel and error.
     */
    @Override
    public void checkPaymentLimit(long priceCents, TaskCallback callback) {
        if (!isAntiAddictionInitialized.get()) {
            if (callback != null)
                callback.onCallback(GameSdkService.Const.PAYMENT_RESTRICT_TYPE_LIMIT, "not initialized");
            return;
        }
        TapTapAccount user = TapTapLogin.getCurrentTapAccount();
        if (user == null) {
            if (callback != null)
                callback.onCallback(GameSdkService.Const.PAYMENT_RESTRICT_TYPE_LIMIT, "not login");
            return;
        }
        // The bounds make the int cast lossless: 600 passes as 600, while 0, negatives or
        // 3000000000 are answered with priceCents overflow.
        if (priceCents > 0 && priceCents <= Integer.MAX_VALUE) {
            if (TapTapCompliance.getAgeRange() >= 18) {
                if (callback != null)
                    callback.onCallback(GameSdkService.Const.OK, "ok");
                return;
            }
            TapTapCompliance.checkPaymentLimit(
                    getActivity(),
                    (int)priceCents,
                    new TapTapCallback<CheckPaymentResult>() {
                        @Override
                        public void onSuccess(final CheckPaymentResult checkPaymentResult) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A true status allows the purchase; false becomes a limit
                                    // result.
                                    if (checkPaymentResult.getStatus()) {
                                        if (callback != null)
                                            callback.onCallback(GameSdkService.Const.OK, "ok");
                                    } else {
                                        if (callback != null)
                                            callback.onCallback(GameSdkService.Const.PAYMENT_RESTRICT_TYPE_LIMIT, "limit");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null)
                                        callback.onCallback(GameSdkService.Const.PAYMENT_RESTRICT_CANCEL, "user cancel");
                                }
                            });
                        }

                        @Override
                        public void onFail(TapTapException exception) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null)
                                        callback.onCallback(GameSdkService.Const.PAYMENT_RESTRICT_ERROR, "error");
                                }
                            });
                        }
                    }
            );
        } else {
            if (callback != null)
                callback.onCallback(GameSdkService.Const.PAYMENT_RESTRICT_TYPE_LIMIT, "priceCents overflow");
        }
    }

    /**
     * Reports a completed payment amount to TapTap compliance after the same initialized and
     * logged-in checks as checkPaymentLimit; failed checks return silently, and the outcome is
     * only logged.
     */
    @Override
    public void submitPaymentResult(String currency, long priceCents) {
        if (!isAntiAddictionInitialized.get()) {
            return;
        }
        TapTapAccount user = TapTapLogin.getCurrentTapAccount();
        if (user == null) {
            return;
        }
        // Out-of-range amounts are dropped without a callback. Only the amount is reported, not
        // the currency.
        if (priceCents > 0 && priceCents <= Integer.MAX_VALUE) {
            TapTapCompliance.submitPayment(
                    (int)priceCents,
                    new TapTapCallback() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onSuccess(Object o) {
                            GLog.log("TapTapCompliance.submitPayment:" + priceCents + ", success!");
                        }

                        @Override
                        public void onFail(TapTapException error) {
                            GLog.log("TapTapCompliance.submitPayment:" + priceCents + ", fail!,"+ error);
                        }
                    }
            );
        }
    }

    /**
     * Null until initSdk has run with a valid client id and token.
     */
    @Override
    public IGamePurchaseManager getPurchaseManager() {
        return this._purchaseManager;
    }

    @Override
    public SdkChannelPlugin asPlugin() {
        return this;
    }

    @Override
    public boolean isIAPIntegrated() {
        return true;
    }
}
