package com.misaza.sdk.billings.api;

import android.app.Activity;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;

public abstract class BillingClient {

    /**
     * result code for api calls.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {

        // Response codes
        /**
         * Success
         */
        public static final int OK = 0;
        /**
         * User pressed back or canceled a dialog
         */
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        /**
         * Requested product is not available for purchase
         */
        public static final int ITEM_UNAVAILABLE = 4;
        /**
         * Invalid arguments provided to the API.
         */
        public static final int DEVELOPER_ERROR = 5;
        /**
         * Fatal error during the API action
         */
        public static final int ERROR = 6;
        /**
         * Failure to purchase since item is already owned
         */
        public static final int ITEM_ALREADY_OWNED = 7;
        /**
         * Failure to consume since item is not owned
         */
        public static final int ITEM_NOT_OWNED = 8;

        // BillingClient-specific response codes below
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int NETWORK_ERROR = 12;
    }

    /**
     * supported payment method.
     */
    public static class BillingPayMethods {

        public static final String WXPAY = "WXPAY";
        public static final String ALIPAY = "ALIPAY";

    }

    /**
     * Defines transaction state.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingTransactionStatus {

        /**
         * Transaction was created, waiting for checkout.
         */
        int Unspecified = 0;

        /**
         * Transaction was created and verified, waiting for paid.
         */
        int Pending = 1;

        /**
         * Transaction was paid, waiting for been fulfilled.
         */
        int Purchased = 2;

        /**
         * Transaction was completed and fulfilled.
         */
        int Closed = 4;
    }

    /**
     * Defines payment method for checkout.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PaymentSelectionType {

        /**
         * Alipay type.
         */
        int ALIPAY = 0;

        /**
         * Wechat pay type.
         */
        int WXPAY = 1;
    }

    public static Builder newBuilder(Activity activity) {
        return new Builder(activity);
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract void queryProductsAsync(ProductResponseListener listener);

    public abstract void queryPurchasesAsync(PurchasesResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, String sku);

    public abstract void setUser(String user);

    public abstract void setChannel(String channel);

    public abstract void setOpenId(String openId);

    public abstract void setUnionId(String unionId);

    public abstract void setSandbox(boolean sandbox);

    public abstract void finishTransaction(
            String purchaseToken, FinishTransactionResponseListener listener);

    /**
     * Builder to configure and create a BillingClient instance.
     */
    public static final class Builder {
        private volatile String appId;
        private volatile String appSecret;
        private volatile String apiUrl;
        private volatile String bundleId;
        private volatile PurchasesUpdatedListener purchaseUpdatedListener;
        private final Activity context;

        private Builder(Activity context) {
            this.context = context;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder setBundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }

        public Builder setApiUrl(String apiUrl) {
            if (apiUrl.startsWith("https://")) {
                this.apiUrl = apiUrl;
            } else if (apiUrl.startsWith("http://")) {
                this.apiUrl = apiUrl;
            } else this.apiUrl = "https://" + apiUrl;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.purchaseUpdatedListener = listener;
            return this;
        }

        /**
         * Creates a {@link BillingClient} instance with the configuration specified according to
         * this {@link Builder} instance.
         *
         * @return {@link BillingClient} instance.
         * @throws IllegalArgumentException if context, listener, api url, app id or app secret was not set.
         */
        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (purchaseUpdatedListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for"
                        + " purchases updates.");
            }
            if (TextUtils.isEmpty(apiUrl) || !isValidUrl(apiUrl)) {
                throw new IllegalArgumentException("Please provide a api url for purchases sdk.");
            }

            if (TextUtils.isEmpty(appId) ||
                    (TextUtils.isEmpty(appId) || appId.length() < 2)) {
                throw new IllegalArgumentException("Please provide a app id for purchases sdk.");
            }

            if (TextUtils.isEmpty(appSecret) ||
                    (TextUtils.isEmpty(appSecret) || appSecret.length() < 2)) {
                throw new IllegalArgumentException("Please provide a app secret for purchases sdk.");
            }

            BillingClient.AppConfig appConfig = new BillingClient.AppConfig(appId, appSecret, bundleId, apiUrl);

            return new BillingClientImpl(context, appConfig, purchaseUpdatedListener);
        }

        private static boolean isValidUrl(String urlString) {
            try {
                new URL(urlString);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static class AppConfig {
        private volatile String appId;
        private volatile String appSecret;
        private volatile String apiUrl;
        private volatile String bundleId;

        AppConfig(String appId, String appSecret, String bundleId, String apiUrl) {
            this.appId = appId;
            this.appSecret = appSecret;
            this.bundleId = bundleId;
            this.apiUrl = apiUrl;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public String getBundleId() {
            return bundleId;
        }

        public String getApiUrl() {
            return apiUrl;
        }
    }
}
