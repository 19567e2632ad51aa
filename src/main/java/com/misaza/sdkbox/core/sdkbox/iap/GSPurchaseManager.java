/*
 * Shared base for store clients. At construction it reads the product catalogue from an assets
 * file and keeps a weak reference to the Activity. It also holds a listener and caches purchase
 * receipts by transaction id. Subclasses implement the store calls and use these helpers to find
 * products, run work on the UI thread and run tasks under the manager's lock.
 */
package com.misaza.sdkbox.core.sdkbox.iap;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.core.GLog;
import com.misaza.sdkbox.core.sdkbox.GameSdkServiceImpl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class GSPurchaseManager implements IGamePurchaseManager {

    private static final String CONFIG_FILE = "ingame-iap-products.json";

    private final WeakReference<Activity> _activityRef;
    private GamePurchaseListener _listener;
    private GSProductConfig _productConfig;
    private final Map<String, GSPurchaseData> m_Receipts = new HashMap<>();

    public GSPurchaseManager(Activity activity) {
        _activityRef = new WeakReference<>(activity);

        // Runs before the subclass constructor body, so getProductConfig is non-null there. Empty
        // asset text gives an empty catalogue.
        loadAppProducts();
    }

    private void loadAppProducts() {

        String productsJson = AppUtils.readTextFileFromAssets(getActivity(), CONFIG_FILE);
        _productConfig = GSProductConfig.fromJson(productsJson);
    }

    /**
     * Runs the task while holding this manager's monitor and logs any exception instead of
     * throwing it. A null task does nothing.
     */
    public void checkedRun(Runnable task) {
        try {
            synchronized (this) {
                if (task != null)
                    task.run();
            }
        } catch (Exception e) {
            GLog.logError("Error occurred while executing," + e);
        }
    }

    public GSPurchaseData findPurchaseReceiptByTransactionId(String transactionId) {
        if (m_Receipts.containsKey(transactionId)) {
            return m_Receipts.get(transactionId);
        }
        return null;
    }

    public Activity getActivity() {
        return _activityRef.get();
    }

    /**
     * Uses the decor view's handler, which Android returns as null while the view is not attached
     * to a window.
     */
    public Handler getHandler() {
        return getActivity().getWindow().getDecorView().getHandler();
    }

    public GamePurchaseListener getListener() {
        return _listener;
    }

    public GSProductConfig getProductConfig() {
        return _productConfig;
    }

    public GSProductData getProductDataById(String productId) {
        return getProductConfig().findByProductId(productId);
    }

    public GSProductData getProductDataBySKU(String sku) {
        return getProductConfig().findByProductSKU(sku);
    }

    public boolean isSandbox() {
        return GameSdkServiceImpl.getInstance().isSandbox();
    }

    public void runOnMainThread(final Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    /**
     * Codes passed to GamePurchaseListener callbacks. The values are not contiguous: 9 to 11 are
     * unused.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
        int ITEM_ALREADY_OWNED = 7;
        int NETWORK_ERROR = 12;
    }

    @Override
    public void setPurchaseListener(GamePurchaseListener listener) {
        _listener = listener;
    }

    /**
     * Receipts without a transaction id are ignored, and a second receipt with the same id
     * replaces the first.
     */
    public void updatePurchaseReceipt(GSPurchaseData purchaseData) {
        if (purchaseData == null || TextUtils.isEmpty(purchaseData.getTransactionId())) {
            return;
        }
        m_Receipts.put(purchaseData.getTransactionId(), purchaseData);
    }
}
