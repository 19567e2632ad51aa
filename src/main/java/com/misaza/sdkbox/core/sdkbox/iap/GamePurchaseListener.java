/*
 * Callbacks through which a purchase client reports purchases, catalogue loads, finished
 * transactions and purchase queries. EmptyPurchaseClient passes
 * GSPurchaseManager.PurchaseResponseCode values as responseCode.
 */
package com.misaza.sdkbox.core.sdkbox.iap;

import java.util.List;

public interface GamePurchaseListener {

    void onItemPurchased(int responseCode, GSPurchaseData purchaseData);

    void onProductsUpdated(boolean success, List<GSProductData> products);

    void onPurchaseTransactionFinished(int responseCode, String transactionId);

    void onQueryPurchaseUpdated(List<GSPurchaseData> purchases);
}
