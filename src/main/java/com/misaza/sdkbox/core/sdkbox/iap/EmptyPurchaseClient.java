/*
 * Purchase client with no store behind it: connect and disconnect do nothing. Every other request
 * answers the listener at once, on the calling thread, with an error code, a failure flag or a
 * null result. The base constructor still loads the product list from assets.
 */
package com.misaza.sdkbox.core.sdkbox.iap;

import android.app.Activity;

public class EmptyPurchaseClient extends GSPurchaseManager {
    public EmptyPurchaseClient(Activity activity) {
        super(activity);
    }

    @Override
    public void connect() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void finishTransaction(String transactionId, String purchaseToken) {
        // Each callback is skipped when no listener has been set.
        if (getListener() != null) {
            getListener().onPurchaseTransactionFinished(GSPurchaseManager.PurchaseResponseCode.ERROR, transactionId);
        }
    }

    @Override
    public void loadProducts() {
        if (getListener() != null) {
            getListener().onProductsUpdated(false, null);
        }
    }

    @Override
    public void purchaseItem(String productId) {
        if (getListener() != null) {
            getListener().onItemPurchased(GSPurchaseManager.PurchaseResponseCode.ERROR, null);
        }
    }

    @Override
    public void queryPurchaseData() {
        if (getListener() != null) {
            getListener().onQueryPurchaseUpdated(null);
        }
    }

}
