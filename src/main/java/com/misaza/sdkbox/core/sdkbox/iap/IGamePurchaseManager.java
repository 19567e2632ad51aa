/*
 * Operations a purchase client offers: connecting, loading the catalogue, buying, finishing
 * transactions and querying purchases. All return nothing, so results reach the caller through the
 * listener set here.
 */
package com.misaza.sdkbox.core.sdkbox.iap;

public interface IGamePurchaseManager {
    void connect();

    void disconnect();

    void finishTransaction(String transactionId, String purchaseToken);

    void loadProducts();

    void purchaseItem(String productId);

    void queryPurchaseData();

    void setPurchaseListener(GamePurchaseListener listener);


}
