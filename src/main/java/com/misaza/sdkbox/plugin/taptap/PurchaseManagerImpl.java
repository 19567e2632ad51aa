/*
 * Adapts a billing client library to the SDK's purchase manager, covering connection, product
 * loading, purchase and transaction finishing. Every public operation goes through whenReady,
 * which builds the client once from configuration, connects or waits for a pending connection, and
 * then runs the success or failure runnable. Purchases run as PurchaseTask entries whose head is
 * completed or failed by the client's purchase-update listener. Product details and purchases are
 * cached in a shared PurchaseInventory, which the purchase, query and finish paths read and
 * update. Results reach the game through getListener(), as codes mapped by convertCode.
 */
package com.misaza.sdkbox.plugin.taptap;

import android.app.Activity;
import android.text.TextUtils;

import com.misaza.sdk.billings.api.BillingClient;
import com.misaza.sdk.billings.api.BillingClient.BillingResponseCode;
import com.misaza.sdk.billings.api.BillingClient.BillingTransactionStatus;
import com.misaza.sdk.billings.api.BillingClientStateListener;
import com.misaza.sdk.billings.api.BillingPurchaseInfo;
import com.misaza.sdk.billings.api.BillingResult;
import com.misaza.sdk.billings.api.FinishTransactionResponseListener;
import com.misaza.sdk.billings.api.ProductDetails;
import com.misaza.sdk.billings.api.ProductResponseListener;
import com.misaza.sdk.billings.api.PurchasesResponseListener;
import com.misaza.sdk.billings.api.PurchasesUpdatedListener;
import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.core.GLog;
import com.misaza.sdkbox.core.sdkbox.GameSdkService;
import com.misaza.sdkbox.core.sdkbox.SdkConfigReader;
import com.misaza.sdkbox.core.sdkbox.iap.GSProductData;
import com.misaza.sdkbox.core.sdkbox.iap.GSPurchaseData;
import com.misaza.sdkbox.core.sdkbox.iap.GSPurchaseManager;
import com.misaza.sdkbox.core.utils.ValueTask;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Purchase manager that sends the base class's product, purchase and transaction calls to a lazily
 * built BillingClient and reports results through the base listener.
 */
public class PurchaseManagerImpl extends GSPurchaseManager {

    /**
     * Configuration keys read by getBillingClient; all four values must pass
     * checkBillingClientParameters before a client is built.
     */
    private static final String K_PROP_GAMESDK_APIURL = "gamesdk.apiurl";
    private static final String K_PROP_GAMESDK_APPID = "gamesdk.appid";
    private static final String K_PROP_GAMESDK_APPSECRET = "gamesdk.appsecret";
    private static final String K_PROP_GAMESDK_BUNDLEID = "gamesdk.bundleid";

    /**
     * True while a startConnection attempt is in flight, so a second whenReady queues its work
     * instead of starting a parallel connection; it is cleared when starting throws or when
     * retries run out.
     */
    private boolean m_ServiceConnecting = false;
    /**
     * Holds the single client instance; compareAndSet in getBillingClient keeps only the first one
     * built, and disconnect clears it so the next use builds a new one.
     */
    private final AtomicReference<BillingClient> m_BillingClient = new AtomicReference<>();
    /**
     * Purchase tasks; only the head is examined, by the update listener and by purchaseAsync,
     * which drops finished tasks from the front.
     */
    private final Queue<PurchaseTask> currentPurchaseTaskQueue = new ArrayDeque<>();
    /**
     * Cache of product details and purchases, filled by product queries, purchase updates and
     * purchase queries, and read when starting and finishing purchases.
     */
    private final PurchaseInventory m_Inventory = new PurchaseInventory();
    /**
     * Count of reconnect attempts after a service disconnect, capped at 3 and reset to 0 after any
     * completed setup.
     */
    private int retryTimes = 0;
    public PurchaseManagerImpl(Activity activity) {
        super(activity);
    }

    /**
     * Only builds the client here, so invalid configuration surfaces as an
     * IllegalArgumentException; the connection itself starts on the first whenReady.
     */
    @Override
    public void connect() {
        getBillingClient();
    }

    /**
     * Ends the connection and clears the reference, so later calls rebuild the client from
     * configuration.
     */
    @Override
    public void disconnect() {

        BillingClient client = m_BillingClient.get();
        if (client != null) {
            client.endConnection();
            m_BillingClient.set(null);
        }
    }

    /**
     * Work deferred while a connection is in progress, run in insertion order and cleared by
     * onSetupFinished when setup succeeds.
     */
    private final List<Runnable> _queuedRunners = new ArrayList<>();


    /**
     * Runs onSuccess on the main thread once the client is ready: immediately if it already is,
     * after the pending connection if one is in progress, otherwise after a new connection started
     * here. Synchronized so the connecting flag and the queued list are not changed by two callers
     * at once.
     */
    synchronized void whenReady(Runnable onSuccess, Runnable onFail) {
        // This readiness check sits outside the try, so an exception thrown while building the
        // client propagates to the caller instead of running onFail.
        if (getBillingClient().isReady()) {
            if (onSuccess != null) {
                runOnMainThread(onSuccess);
                return;
            }
        } else if (m_ServiceConnecting) {
            if (AppUtils.isDebugApp()) {
                GLog.logWarning("[PurchaseManagerImpl]connection in progress.");
            }
            // The deferred runner checks readiness again when it runs, because the pending
            // connection may have ended without a ready client.
            _queuedRunners.add(() -> {
                if (getBillingClient().isReady()) {
                    if (onSuccess != null) runOnMainThread(onSuccess);
                } else {
                    GLog.logError("[PurchaseManagerImpl]connect billing not ready.");
                    if (onFail != null) runOnMainThread(onFail);
                }
            });
            return;
        }
        try {
            // Set before startConnection so any caller arriving while this attempt is pending
            // takes the queuing branch above.
            m_ServiceConnecting = true;
            GLog.log("[PurchaseManagerImpl]try connecting billing system.");
            BillingClientStateListener listener = new BillingClientStateListener() {

                @Override
                public void onBillingServiceDisconnected() {
                    synchronized (PurchaseManagerImpl.this) {
                        if (AppUtils.isDebugApp()) {
                            GLog.log("[PurchaseManagerImpl]billing service disconnected");
                        }
                        // A disconnect hands over to the delayed retry path, which reuses the same
                        // success and failure runnables.
                        retryBillingServiceConnection(onSuccess, onFail);
                    }
                }

                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    PurchaseManagerImpl.this.onSetupFinished(result, onSuccess, onFail);
                }
            };
            // The listener carries this call's runnables, so the outcome of this connection is
            // reported to this caller.
            getBillingClient().startConnection(listener);
        } catch (Exception e) {
            GLog.logError("[PurchaseManagerImpl]connect billing system fail., exception:" + e);
            // Cleared so the next whenReady starts a fresh attempt instead of queuing behind one
            // that never started.
            m_ServiceConnecting = false;
            if (onFail != null) {
                runOnMainThread(onFail);
            }
        }
    }

    /**
     * Handles the setup outcome of both first and retried connections. On OK it runs the caller's
     * runnable, then every queued runner, and schedules a product load if the inventory is empty;
     * otherwise only onFail runs and queued runners stay in the list.
     */
    private void onSetupFinished(BillingResult result, Runnable onSuccess, Runnable onFail) {
        if (result.getResponseCode() == BillingResponseCode.OK) {
            // A successful setup restores the full retry budget for any later disconnect.
            retryTimes = 0;
            if (AppUtils.isDebugApp()) {
                GLog.log("[PurchaseManagerImpl]connected billing system.");
            }
            // checkedRun runs these directly instead of posting them to the main thread as
            // whenReady does.
            if (onSuccess != null) checkedRun(onSuccess);
            if (!_queuedRunners.isEmpty()) {
                for (Runnable queuedRunner : _queuedRunners) {
                    checkedRun(queuedRunner);
                }
                _queuedRunners.clear();
            }
            // The first successful connection triggers a product load after a 1000 ms delay;
            // loadProducts then finds the client ready and queries at once.
            if (m_Inventory.isEmpty()) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadProducts();
                    }
                }, 1000);
            }

        } else {
            if (AppUtils.isDebugApp()) {
                GLog.logError("[PurchaseManagerImpl]connect billing system fail. error:" + result.getResponseCode() + ", message:" + result.getDebugMessage());
            }

            // Queued runners are not run on failure; they wait for a later successful setup.
            if (onFail != null) checkedRun(onFail);
        }
    }


    /**
     * Retries the connection after a growing delay, at most three times. With retryTimes at 1, 2
     * and 3 the delay is 1000, 1500 and 2000 ms; Math.max only takes effect below 50 ms, which
     * these values never reach.
     */
    private void retryBillingServiceConnection(Runnable onSuccess, Runnable onFail) {
        if (retryTimes < 3) {
            retryTimes++;
            int timeOut = Math.max(50, retryTimes * 500 + 500);
            getHandler().postDelayed(() -> {
                GLog.log("[PurchaseManagerImpl]billing service retry connecting.");
                // Marked again because the delayed retry is a new attempt made outside whenReady.
                m_ServiceConnecting = true;
                getBillingClient().startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        synchronized (PurchaseManagerImpl.this) {
                            if (AppUtils.isDebugApp()) {
                                GLog.log("[PurchaseManagerImpl]billing service disconnected");
                            }
                            retryBillingServiceConnection(onSuccess, onFail);
                        }
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // Reset before the result is examined, so even a failed setup restarts the
                        // budget for the next disconnect.
                        retryTimes = 0;
                        PurchaseManagerImpl.this.onSetupFinished(billingResult, onSuccess, onFail);
                    }
                });
            }, timeOut);
        } else {
            // With retries used up the flag is cleared, letting the next whenReady start a fresh
            // connection.
            m_ServiceConnecting = false;
        }
    }

    /**
     * Builds the client on first use from the four configuration values; validation throws
     * IllegalArgumentException before anything is stored, so nothing is cached on bad
     * configuration.
     */
    private BillingClient getBillingClient() {
        if (m_BillingClient.get() == null) {
            String appId = SdkConfigReader.getString(K_PROP_GAMESDK_APPID);
            String appSecret = SdkConfigReader.getString(K_PROP_GAMESDK_APPSECRET);
            String bundleId = SdkConfigReader.getString(K_PROP_GAMESDK_BUNDLEID);
            String apiUrl = SdkConfigReader.getString(K_PROP_GAMESDK_APIURL);
            checkBillingClientParameters(appId, appSecret, bundleId, apiUrl);
            // compareAndSet keeps an instance that another thread stored first, and the get below
            // returns whichever instance won.
            m_BillingClient.compareAndSet(null, BillingClient.newBuilder(getActivity())
                    .setAppId(appId)
                    .setAppSecret(appSecret)
                    .setBundleId(bundleId)
                    .setApiUrl(apiUrl)
                    .setListener(purchasesUpdatedListener)
                    .build());
        }
        return m_BillingClient.get();
    }

    /**
     * Rejects empty or malformed configuration. The app secret is checked with the same
     * letters-and-digits rule as the app id, and the API URL is only rejected for spaces or tabs.
     */
    private void checkBillingClientParameters(String appId, String appSecret, String bundleId, String apiUrl) throws IllegalArgumentException {
        if (TextUtils.isEmpty(appId) || !validateAppId(appId)) {
            throw new IllegalArgumentException("[PurchaseManagerImpl]appId not valid.");
        }
        if (TextUtils.isEmpty(appSecret) || !validateAppId(appSecret)) {
            throw new IllegalArgumentException("[PurchaseManagerImpl]appSecret not valid.");
        }
        if (TextUtils.isEmpty(bundleId) || !validateBundleId(bundleId)) {
            throw new IllegalArgumentException("[PurchaseManagerImpl]bundleId not valid.");
        }
        // Only whitespace is tested; any other text is accepted as the URL.
        if (TextUtils.isEmpty(apiUrl) || apiUrl.contains(" ") || apiUrl.contains("\t")) {
            throw new IllegalArgumentException("[PurchaseManagerImpl]apiUrl not valid.");
        }
    }

    /**
     * Accepts only a non-empty run of ASCII letters and digits; for example "abc123" passes and
     * "abc_123" fails.
     */
    private static boolean validateAppId(String value) {
        return Pattern.matches("^[a-zA-Z0-9]+$", value);
    }

    /**
     * Lowercases with the default locale, then allows only lowercase letters, digits and dots;
     * "Com.Example.Game" passes, "com-example" fails.
     */
    private static boolean validateBundleId(String value) {
        return Pattern.matches("^[0-9a-z.]+$", value.toLowerCase(Locale.getDefault()));
    }

    /**
     * Receives the outcome of a launched billing flow. It merges the reported purchases into the
     * inventory and then completes or fails the head purchase task according to the response code,
     * re-querying purchases for the already-owned and not-owned cases.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<BillingPurchaseInfo> list) {
            try {
                if (AppUtils.isDebugApp()) {
                    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                        GLog.logError("[PurchaseManagerImpl]onPurchasesUpdated fail:" + billingResult.getResponseCode() + ", message:" + billingResult.getDebugMessage());
                    }
                    if (list != null && !list.isEmpty()) {
                        for (BillingPurchaseInfo billingPurchaseInfo : list) {
                            GLog.log("[PurchaseManagerImpl]onPurchasesUpdated Product: " + billingPurchaseInfo.toString());
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Purchases are merged before the task check so the lookups below can find the new
            // purchase by sku.
            if (list != null && !list.isEmpty()) {
                updatePurchase(list);
            }
            // Peeks without removing; purchaseAsync drops finished tasks from the head before the
            // next purchase.
            final PurchaseTask currentPurchaseTask = currentPurchaseTaskQueue.peek();
            // On OK the task completes only when an unconsumed purchase for its sku is now in the
            // inventory; otherwise it stays running.
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                if (currentPurchaseTask != null && currentPurchaseTask.isRunning()) {
                    // The task is completed with the inventory entry for its sku, not with an
                    // element of the reported list.
                    BillingPurchaseInfo prepareData = m_Inventory.getUnconsumedPurchaseDataBySku(currentPurchaseTask.getSku());
                    if (prepareData != null) {
                        currentPurchaseTask.setTaskComplete(prepareData);
                    }
                }
            } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                // Cancellation keeps the client's code, which convertCode maps to USER_CANCELED
                // for the listener.
                if (currentPurchaseTask != null && currentPurchaseTask.isRunning()) {
                    currentPurchaseTask.setTaskError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                //already owned, re-query check.
                queryPurchasesAsync(new ValueTask<List<BillingPurchaseInfo>>() {
                    // Purchases returned by the query replace pending entries, which are removed
                    // first; the task then completes only if an unconsumed purchase for its sku
                    // exists.
                    @Override
                    public void onSuccess(List<BillingPurchaseInfo> value) {
                        // Pending entries are dropped so only purchases the query returns stay in
                        // the inventory before the sku lookup.
                        m_Inventory.removeAllPendings();
                        updatePurchase(value);
                        if (currentPurchaseTask != null && currentPurchaseTask.isRunning()) {
                            final BillingPurchaseInfo unconsumedPurchase = m_Inventory.getUnconsumedPurchaseDataBySku(currentPurchaseTask.getSku());
                            if (unconsumedPurchase != null) {
                                currentPurchaseTask.setTaskComplete(unconsumedPurchase);
                            } else {
                                GLog.logError("[PurchaseManagerImpl]item already owned but not found purchases receipts, you should re-purchase the item.");
                                currentPurchaseTask.setTaskError(BillingResponseCode.ERROR, "item already owned but not found purchases receipts");
                            }
                        }
                    }

                    // On query failure the cached inventory is still checked, so an earlier
                    // unconsumed purchase can complete the task.
                    @Override
                    public void onFail(int code, String message) {

                        if (currentPurchaseTask != null && currentPurchaseTask.isRunning()) {
                            final BillingPurchaseInfo unconsumedPurchase = m_Inventory.getUnconsumedPurchaseDataBySku(currentPurchaseTask.getSku());
                            if (unconsumedPurchase != null) {
                                currentPurchaseTask.setTaskComplete(unconsumedPurchase);
                            } else {
                                GLog.logError("[PurchaseManagerImpl]item already owned but fail to query, you should re-purchase the item.");
                                currentPurchaseTask.setTaskError(BillingResponseCode.ERROR, "item query connection fail");
                            }
                        }
                    }
                });
            } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_NOT_OWNED) {
                //not found receipts, try re-query:
                queryPurchasesAsync(new ValueTask<List<BillingPurchaseInfo>>() {
                    // Same re-query as the already-owned case, except pending entries are not
                    // removed first.
                    @Override
                    public void onSuccess(List<BillingPurchaseInfo> value) {
                        updatePurchase(value);
                        if (currentPurchaseTask != null && currentPurchaseTask.isRunning()) {
                            final BillingPurchaseInfo unconsumedPurchase = m_Inventory.getUnconsumedPurchaseDataBySku(currentPurchaseTask.getSku());
                            if (unconsumedPurchase != null) {
                                currentPurchaseTask.setTaskComplete(unconsumedPurchase);
                            } else {
                                GLog.logError("[PurchaseManagerImpl]item not owned and not found purchases receipts, you should re-purchase the item.");
                                currentPurchaseTask.setTaskError(BillingResponseCode.ERROR, "item not owned and not found purchases receipts");
                            }
                        }
                    }

                    @Override
                    public void onFail(int code, String message) {

                        if (currentPurchaseTask != null && currentPurchaseTask.isRunning()) {
                            final BillingPurchaseInfo unconsumedPurchase = m_Inventory.getUnconsumedPurchaseDataBySku(currentPurchaseTask.getSku());
                            if (unconsumedPurchase != null) {
                                currentPurchaseTask.setTaskComplete(unconsumedPurchase);
                            } else {
                                GLog.logError("[PurchaseManagerImpl]item not owned and fail to query, you should re-purchase the item.");
                                currentPurchaseTask.setTaskError(BillingResponseCode.ERROR, "item query connection fail");
                            }
                        }
                    }
                });
            } else if (currentPurchaseTask != null && currentPurchaseTask.isRunning()) {
                // Any other non-OK code fails a running head task with the client's code, which
                // convertCode reports as ERROR.
                currentPurchaseTask.setTaskError(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }
    };

    /**
     * Single entry point for writing a purchase into the inventory.
     */
    private void updatePurchase(BillingPurchaseInfo purchase) {

        m_Inventory.updatePurchase(purchase);
    }

    /**
     * Null elements are skipped; the list itself must be non-null.
     */
    private void updatePurchase(List<BillingPurchaseInfo> purchases) {
        for (BillingPurchaseInfo p : purchases) {
            if (p == null) continue;
            updatePurchase(p);
        }
    }

    /**
     * Both callbacks hand over the configured products; on success their prices may have been
     * refreshed by the query.
     */
    @Override
    public void loadProducts() {
        // A failed connection or product query reports false, still with the configured products.
        whenReady(() -> _handleQueryProductsAsync(new ValueTask<Void>() {
            @Override
            public void onSuccess(Void value) {
                if (getListener() != null) {
                    getListener().onProductsUpdated(true, getProductConfig().getProducts());
                }
            }

            @Override
            public void onFail(int code, String message) {
                if (getListener() != null) {
                    getListener().onProductsUpdated(false, getProductConfig().getProducts());
                }
            }
        }), () -> {
            if (getListener() != null) {
                getListener().onProductsUpdated(false, getProductConfig().getProducts());
            }
        });
    }

    /**
     * Queries product details, adds every non-null result to the inventory, and copies prices into
     * the product config for skus it contains. Completes onResponse with success on OK, even when
     * the list is empty, and with the client's code otherwise.
     */
    private void _handleQueryProductsAsync(ValueTask<Void> onResponse) {
        getProductConfig().getProducts();
        getBillingClient().queryProductsAsync(new ProductResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    if (!productDetailsList.isEmpty()) {
                        for (ProductDetails productDetails : productDetailsList) {
                            if (productDetails == null) {
                                continue;
                            }
                            final String sku = productDetails.getSku();
                            m_Inventory.addProduct(productDetails);
                            // Details for skus missing from the config are still cached in the
                            // inventory but change no config price.
                            if (getProductConfig().findByProductSKU(sku) != null) {
                                // A zero price leaves the configured price in place; a priceCents
                                // of 0 makes no update.
                                if (productDetails.getPriceCents() > 0) {
                                    getProductConfig().updatePriceBySku(sku, productDetails.getPrice(), productDetails.getPriceCents(), productDetails.getCurrency());
                                }
                            }
                        }
                    }

                    GLog.log("[PurchaseManagerImpl]queryProductDetailsAsync completed.");
                    if (onResponse != null) {
                        onResponse.onSuccess(null);
                    }
                } else {
                    GLog.logError("[PurchaseManagerImpl]query product fail. " + billingResult);
                    if (onResponse != null) {
                        onResponse.onFail(billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                }
            }
        });

    }

    /**
     * Reports the current user's purchases as converted receipts, also storing each one through
     * updatePurchaseReceipt so finishTransaction can find it by transaction id. A failed query or
     * a null list reports null.
     */
    @Override
    public void queryPurchaseData() {

        queryPurchasesAsync(new ValueTask<List<BillingPurchaseInfo>>() {
            @Override
            public void onSuccess(List<BillingPurchaseInfo> value) {
                if (getListener() != null) {
                    if (value == null) {
                        if (getListener() != null) {
                            getListener().onQueryPurchaseUpdated(null);
                        }
                    } else {
                        List<GSPurchaseData> listData = new ArrayList<>();
                        for (BillingPurchaseInfo purchase : value) {
                            if (purchase == null) continue;
                            // Conversion returns null for a sku missing from the product config.
                            final GSPurchaseData purchaseData = convertPurchaseReceipt(purchase);
                            updatePurchaseReceipt(purchaseData);
                            listData.add(purchaseData);
                        }
                        getListener().onQueryPurchaseUpdated(listData);
                    }
                }
            }

            @Override
            public void onFail(int code, String message) {
                if (getListener() != null) {
                    getListener().onQueryPurchaseUpdated(null);
                }
            }
        });
    }

    /**
     * Passes the current user's id to the client before each query. On OK a non-empty list is
     * merged into the inventory before the callback, which receives the list as returned, possibly
     * null or empty.
     */
    private void queryPurchasesAsync(ValueTask<List<BillingPurchaseInfo>> callback) {
        getBillingClient().setUser(GameSdkService.getUserUid());
        getBillingClient().queryPurchasesAsync(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<BillingPurchaseInfo> list) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    if (list != null && !list.isEmpty()) {
                        updatePurchase(list);
                    }
                    if (callback != null) {
                        callback.onSuccess(list);
                    }
                } else {
                    if (callback != null) {
                        callback.onFail(billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                }
            }
        });
    }

    /**
     * Builds the SDK receipt for a purchase whose sku is in the product config, or returns null
     * otherwise. The order id becomes the transaction id that finishTransaction later looks up,
     * and the acknowledged state becomes the already-owned flag.
     */
    private GSPurchaseData convertPurchaseReceipt(BillingPurchaseInfo purchase) {
        final String sku = purchase.getSku();
        GSProductData pItem = getProductConfig().findByProductSKU(sku);
        if (pItem == null) return null;
        return GSPurchaseData
                .newBuilder()
                .setProductId(pItem.productId)
                .setSku(sku)
                .setChannel("tap")
                .setTransactionId(purchase.getOrderId())
                .setPurchaseToken(purchase.getPurchaseToken())
                .setPayloadJson(purchase.getOriginalJson())
                .setAlreadyOwned(purchase.isAcknowledged())
                .setPurchaseSignature(purchase.getSignature())
                .build();
    }


    /**
     * Waits for the connection, then starts the purchase on the UI thread; a failed connection
     * reports ERROR with no data.
     */
    @Override
    public void purchaseItem(String productId) {

        whenReady(() -> {
            getActivity().runOnUiThread(() -> purchaseAsync(productId));
        }, () -> {
            if (getListener() != null) {
                getListener().onItemPurchased(PurchaseResponseCode.ERROR, null);
            }

        });
    }

    /**
     * Runs on the UI thread. Rejects the purchase while an earlier task is still running, or when
     * the product, its cached details or a logged-in user is missing. It then starts a task that
     * either completes from the inventory or waits for the purchase listener after the billing
     * flow launches.
     */
    private void purchaseAsync(String productId) {

        // drop finished tasks from the head of the queue
        PurchaseTask currentPurchaseTask = null;
        // Finished tasks are polled off the front until a running task or an empty queue remains;
        // with [finished, finished, running] two are removed and the running one blocks this
        // purchase.
        while (!currentPurchaseTaskQueue.isEmpty()) {
            currentPurchaseTask = currentPurchaseTaskQueue.peek();
            if (currentPurchaseTask != null && !currentPurchaseTask.isRunning()) {
                currentPurchaseTaskQueue.poll();
                currentPurchaseTask = null;
            } else {
                break;
            }
        }
        if (currentPurchaseTask != null && currentPurchaseTask.isRunning()) {
            GLog.logError("[PurchaseManagerImpl]previous purchases queue is running.");
            if (getListener() != null) {
                getListener().onItemPurchased(PurchaseResponseCode.ERROR, null);
            }
            return;
        }

        // The product id maps to a sku through the config, and the sku must have details cached by
        // a product query.
        final GSProductData pItem = getProductConfig().findByProductId(productId);
        if (pItem == null) {
            GLog.logError("[PurchaseManagerImpl]product not found." + productId);
            if (getListener() != null) {
                getListener().onItemPurchased(PurchaseResponseCode.ERROR, null);
            }
            return;
        }
        final String sku = pItem.sku;
        final ProductDetails details = m_Inventory.findProductDetailBySku(pItem.sku);

        if (details == null) {
            GLog.logError("[PurchaseManagerImpl]ProductDetails not found." + pItem.sku);
            if (getListener() != null) {
                getListener().onItemPurchased(PurchaseResponseCode.ERROR, null);
            }
            return;
        }
        // Both a current user and a non-empty user id are needed, since the user, open id and
        // union id are passed to the client below.
        if (GameSdkService.getCurrentUser() == null || TextUtils.isEmpty(GameSdkService.getUserUid())) {
            GLog.logError("User Not Login, can't purchaseItem");
            if (getListener() != null) {
                getListener().onItemPurchased(PurchaseResponseCode.ERROR, null);
            }
            return;
        }
        // The task's success handler converts the purchase and stores the receipt before reporting
        // OK; its failure handler maps the code through convertCode.
        currentPurchaseTask = new PurchaseTask(currentPurchaseTaskQueue, sku, new ValueTask<BillingPurchaseInfo>() {
            @Override
            public void onSuccess(BillingPurchaseInfo value) {
                GSPurchaseData data = convertPurchaseReceipt(value);
                updatePurchaseReceipt(data);
                if (getListener() != null) {
                    getListener().onItemPurchased(PurchaseResponseCode.OK, data);
                }


            }

            @Override
            public void onFail(int code, String message) {

                int resultCode = convertCode(code);
                if (getListener() != null) {
                    getListener().onItemPurchased(resultCode, null);
                }


            }
        });
        // The task is started before the remaining checks, which end it through setTaskError or
        // setTaskComplete.
        currentPurchaseTask.run();

        // An unconsumed purchase of any other sku blocks new purchases until it is finished.
        if (m_Inventory.findAnyUnconsumedPurchaseExcept(sku)) {
            GLog.logError("[PurchaseManagerImpl]billing not complete previous, you should handle missing orders before purchase.");
            currentPurchaseTask.setTaskError(BillingResponseCode.ERROR, "purchase missing orders");
            return;
        }

        BillingPurchaseInfo unconsumedPurchase = m_Inventory.getUnconsumedPurchaseDataBySku(sku);
        // A cached purchase of this sku that is both purchased and acknowledged completes the task
        // without launching the billing flow; other cached states go on to launch it.
        if (unconsumedPurchase != null) {
            // cached data.
            if (unconsumedPurchase.getPurchaseState() == BillingTransactionStatus.Purchased && unconsumedPurchase.isAcknowledged()) {
                currentPurchaseTask.setTaskComplete(unconsumedPurchase);
                return;
            }
        }
        // User identity is given to the client right before launching the flow.
        getBillingClient().setUser(GameSdkService.getUserUid());
        getBillingClient().setChannel(GameSdkService.getCurrentChannel());
        getBillingClient().setOpenId(GameSdkService.getCurrentUser().getOpenId());
        getBillingClient().setUnionId(GameSdkService.getCurrentUser().getUnionId());
        // An OK launch result only means the flow started; the outcome arrives through
        // purchasesUpdatedListener, which completes or fails this task.
        BillingResult result = getBillingClient().launchBillingFlow(getActivity(), sku);
        // A failed launch fails the task at once with the client's code.
        if (result.getResponseCode() != BillingResponseCode.OK) {
            currentPurchaseTask.setTaskError(result.getResponseCode(), result.getDebugMessage());
        }
    }

    /**
     * Finishes a purchase identified by transaction id and token. The receipt must have been
     * stored by a purchase or query and its product must still be configured. An acknowledged
     * purchase is consumed locally and reported OK without calling the client; otherwise the
     * client finishes the transaction and the result is reported.
     */
    @Override
    public void finishTransaction(String transactionId, String purchaseToken) {
        if (TextUtils.isEmpty(transactionId)) {
            GLog.logError("[PurchaseManagerImpl]transactionId is empty.");
            if (getListener() != null) {
                getListener().onPurchaseTransactionFinished(PurchaseResponseCode.ERROR, transactionId);
            }
            return;
        }
        if (TextUtils.isEmpty(purchaseToken)) {
            GLog.logError("[PurchaseManagerImpl]purchaseToken is empty." + "transactionId:" + transactionId + ",purchaseToken: " + purchaseToken);
            if (getListener() != null) {
                getListener().onPurchaseTransactionFinished(PurchaseResponseCode.ERROR, transactionId);
            }
            return;
        }
        // Looks up receipts stored by updatePurchaseReceipt in the purchase and query success
        // paths.
        final GSPurchaseData pData = findPurchaseReceiptByTransactionId(transactionId);
        if (pData == null) {
            GLog.logError("[PurchaseManagerImpl]product transaction not found." + "transactionId:" + transactionId + ",purchaseToken: " + purchaseToken);
            if (getListener() != null) {
                getListener().onPurchaseTransactionFinished(PurchaseResponseCode.ERROR, transactionId);
            }
            return;
        }
        final String productId = pData.getProductId();
        final GSProductData pItem = getProductConfig().findByProductId(productId);
        // The inventory is keyed by purchase token here, so the token must match the one the
        // purchase was recorded with.
        BillingPurchaseInfo data = m_Inventory.getTransactionData(purchaseToken);
        if (pItem != null && data != null) {
            if (data.isAcknowledged()) {
                // Removed from the inventory so it no longer blocks purchases through
                // findAnyUnconsumedPurchaseExcept.
                m_Inventory.consumePurchase(purchaseToken);
                if (getListener() != null) {
                    getListener().onPurchaseTransactionFinished(PurchaseResponseCode.OK, transactionId);
                }
                return;
            }


            pItem.productType.equalsIgnoreCase("consumable");

            FinishTransactionResponseListener responseListener = new FinishTransactionResponseListener() {

                @Override
                public void onResponse(BillingResult responseResult, String orderNumber) {
                    if (responseResult.getResponseCode() == BillingResponseCode.OK) {
                        if (orderNumber != null) {
                            // On success the order number returned by the client is consumed from
                            // the inventory when it is non-null.
                            m_Inventory.consumePurchase(orderNumber);
                        }
                        if (getListener() != null) {
                            getListener().onPurchaseTransactionFinished(PurchaseResponseCode.OK, transactionId);
                        }
                    } else {

                        if (getListener() != null) {
                            int responseCode = convertCode(responseResult.getResponseCode());
                            getListener().onPurchaseTransactionFinished(responseCode, transactionId);
                        }
                    }
                }
            };

            // The result arrives asynchronously in responseListener; this method returns before
            // the listener is told.
            getBillingClient().finishTransaction(purchaseToken, responseListener);

        } else {
            GLog.logError("[PurchaseManagerImpl]product not found." + productId);
            if (getListener() != null) {
                getListener().onPurchaseTransactionFinished(PurchaseResponseCode.ERROR, transactionId);
            }
            return;
        }

    }

    /**
     * Maps client codes to listener codes: OK and USER_CANCELED keep their meaning, and every
     * other code, including SERVICE_DISCONNECTED, becomes ERROR.
     */
    private static int convertCode(int responseResult) {
        switch (responseResult) {
            case BillingResponseCode.OK:
                return PurchaseResponseCode.OK;
            case BillingResponseCode.USER_CANCELED:
                return PurchaseResponseCode.USER_CANCELED;
            default:
                return PurchaseResponseCode.ERROR;
        }
    }

    /**
     * Returns true only for SERVICE_DISCONNECTED and NETWORK_ERROR.
     */
    private boolean shouldRetryProcess(int code) {

        if (code == BillingResponseCode.SERVICE_DISCONNECTED || code == BillingResponseCode.NETWORK_ERROR) {
            return true;
        } else {
            return false;
        }

    }

}
