/*
 * Static entry points for game code. Every SDK call is forwarded to the GameSdkServiceImpl
 * singleton; device facts come straight from android.os.Build, and the privacy and signature
 * checks go to PrivacyDialog and AppUtils. Most forwarded calls are posted to the UI thread of the
 * activity last given to initialize, startLogin or logout, and they are dropped when no activity
 * is held. Const holds the result and restriction codes that callbacks receive.
 */
package com.misaza.sdkbox.core.sdkbox;

import android.app.Activity;
import android.os.Build;

import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.core.sdkbox.iap.GamePurchaseListener;
import com.misaza.sdkbox.core.sdkbox.login.ILoginResultCallback;
import com.misaza.sdkbox.core.utils.TaskCallback;
import com.misaza.sdkbox.privacy.PrivacyDialog;

public class GameSdkService {

    /**
     * Values from different groups overlap: OK, USER_RESTRICT_TYPE_NO_LIMIT and
     * PAYMENT_RESTRICT_TYPE_NO_LIMIT are all 0, and USER_RESTRICT_ERROR and PAYMENT_RESTRICT_ERROR
     * are both 5. A code therefore has meaning only together with the call that produced it.
     */
    public static class Const {
        /**
         * 成功
         */
        public static final int OK = 0;
        /**
         * 错误码：未实名
         */
        public static final int USER_RESTRICT_NO_REAL_NAME = 4;

        /**
         * 错误码：退出账号
         */
        public static final int USER_RESTRICT_LOGOUT = 3;

        /**
         * 错误码：用户受限
         */
        public static final int USER_RESTRICT_ERROR = 5;

        //////////////////////////// 未成年防沉迷,用户限制类型枚举 /////////////////////////////////

        /**
         * 未成年防沉迷用户限制类型：无限制
         */
        public static final int USER_RESTRICT_TYPE_NO_LIMIT = 0;
        /**
         * 未成年防沉迷用户限制类型：禁止登录游戏
         */
        public static final int USER_RESTRICT_TYPE_DENY = 1;
        /**
         * 未成年防沉迷用户限制类型：限制时段登录游戏
         */
        public static final int USER_RESTRICT_TYPE_LIMIT = 2;


        /////////////////////////// 未成年防沉迷,用户充值限制 ////////////////////////////////
        /**
         * 未成年防沉迷充值限制类型：用户充值受限制
         */
        public static final int PAYMENT_RESTRICT_ERROR = 5;
        /**
         * 未成年防沉迷充值限制类型：用户充值无限制
         */
        public static final int PAYMENT_RESTRICT_TYPE_NO_LIMIT = 0;
        /**
         * 未成年防沉迷充值限制类型：单次充值限制
         */
        public static final int PAYMENT_RESTRICT_TYPE_SINGLE = 1;
        /**
         * 未成年防沉迷充值限制类型：单月充值限制
         */
        public static final int PAYMENT_RESTRICT_TYPE_MONTH = 2;
        /**
         * 未成年防沉迷充值限制类型：充值限制
         */
        public static final int PAYMENT_RESTRICT_TYPE_LIMIT = 3;
        /**
         * 未成年防沉迷充值限制类型：拒绝支付
         */
        public static final int PAYMENT_RESTRICT_CANCEL = 4;
    }

    /**
     * Later calls repeat nothing: once initialization has succeeded, further calls return without
     * using the new activity.
     */
    public static void initialize(Activity activity) {
        GameSdkServiceImpl.getInstance().initialize(activity);
    }

    /**
     * When there is no main store plugin, or it has no anti-addiction SDK, the callback gets
     * Const.OK with a message, so callers can treat that case as allowed.
     */
    public static void checkAntiAddiction(TaskCallback callback) {
        GameSdkServiceImpl.getInstance().checkAntiAddiction(callback);
    }

    /**
     * Uses the same Const.OK fallback as checkAntiAddiction; productAmount reaches the store
     * plugin unchanged.
     */
    public static void checkPaymentLimit(long productAmount, TaskCallback callback) {
        GameSdkServiceImpl.getInstance().checkPaymentLimit(productAmount, callback);
    }

    /**
     * False when there is no main store plugin.
     */
    public static boolean isAntiAddictionIntegrated() {
        return GameSdkServiceImpl.getInstance().isAntiAddictionIntegrated();
    }

    /**
     * Reported to the store plugin in CNY, and only when that plugin integrates anti-addiction.
     */
    public static void submitPaymentResult(long productAmount) {
        GameSdkServiceImpl.getInstance().submitPaymentResult(productAmount);
    }

    /**
     * Does nothing when there is no main store plugin or it has no purchase manager.
     */
    public static void finishTransaction(String paymentId, String paymentPayload) {
        GameSdkServiceImpl.getInstance().finishTransaction(paymentId, paymentPayload);
    }

    /**
     * The implementation keeps the listener and attaches it again each time loadProducts runs.
     */
    public static void setPurchaseListener(GamePurchaseListener listener) {
        GameSdkServiceImpl.getInstance().setPurchaseListener(listener);
    }

    /**
     * Returns at once; the purchase starts later on the UI thread, and nothing happens without a
     * purchase manager.
     */
    public static void purchaseItem(String paymentId) {
        GameSdkServiceImpl.getInstance().purchaseItem(paymentId);
    }

    public static void queryPurchaseData() {
        GameSdkServiceImpl.getInstance().queryPurchaseData();
    }

    public static void loadProducts() {
        GameSdkServiceImpl.getInstance().loadProducts();
    }

    public static boolean isIAPSupported() {
        return GameSdkServiceImpl.getInstance().isIAPSupported();
    }


    /**
     * Also makes this activity the one later calls are posted to; with no main store plugin the
     * callback gets a LOGIN_FAIL error.
     */
    public static void startLogin(Activity activity, ILoginResultCallback callback) {
        GameSdkServiceImpl.getInstance().startLogin(activity, callback);
    }

    /**
     * Empty string when there is no main store plugin.
     */
    public static String getCurrentChannel() {
        return GameSdkServiceImpl.getInstance().getCurrentChannel();
    }

    /**
     * The uid last passed to updateUserUid; null before that and after logout.
     */
    public static String getUserUid() {
        return GameSdkServiceImpl.getInstance().getUserUid();
    }

    public static void logout(Activity activity) {
        GameSdkServiceImpl.getInstance().logout(activity);
    }

    /**
     * When the store plugin has no local user yet, this starts a login and writes the uid into the
     * user only after that login succeeds.
     */
    public static void updateUserUid(String uid) {
        GameSdkServiceImpl.getInstance().updateUserUid(uid);
    }

    public static LocalUser getCurrentUser() {
        return GameSdkServiceImpl.getInstance().getCurrentUser();
    }

    /**
     * Only records the flag, which GameSdkServiceImpl.isSandbox returns.
     */
    public static void setSandbox(boolean isSandbox) {
        GameSdkServiceImpl.getInstance().setSandbox(isSandbox);
    }

    /**
     * Builds the exception without throwing it; the caller decides whether to throw.
     */
    public static UnityRuntimeException withException(String errorCode, String message) {
        return UnityRuntimeException.create(errorCode, message);
    }

    public static boolean isPrivacyConfirmed(Activity context) {
        return PrivacyDialog.isConfirmed(context);
    }

    public static String getAppSignature(Activity context) {
        return AppUtils.getAppSignature(context);
    }

    /**
     * These device getters return the raw android.os.Build values as the device reports them.
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * SDK_INT as a decimal string, for example 33 becomes "33".
     */
    public static String getDeviceSdkLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }
}
