/*
 * Stores billing state: product details keyed by SKU and purchased-but-unconsumed transactions
 * keyed by purchase token. Every method synchronizes on the instance, so updates from billing
 * callbacks and lookups from game calls don't interleave. Purchases enter only through
 * updatePurchase and leave through consumePurchase or removeAllPendings.
 */
package com.misaza.sdkbox.plugin.taptap;

import com.misaza.sdk.billings.api.BillingClient;
import com.misaza.sdk.billings.api.BillingPurchaseInfo;
import com.misaza.sdk.billings.api.ProductDetails;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PurchaseInventory {
    private final Map<String, ProductDetails> m_ProductDetails = new HashMap<>();
    /**
     * LinkedHashMap keeps arrival order, so SKU scans return the earliest stored purchase first;
     * putting an existing token again keeps its original position.
     */
    private final Map<String, BillingPurchaseInfo> m_UnconsumedPurchases = new LinkedHashMap<>();

    public void addProduct(ProductDetails product){
        synchronized (this) {
            // A later product with the same SKU replaces the earlier one.
            m_ProductDetails.put(product.getSku(), product);
        }
    }

    public ProductDetails findProductDetailBySku(String sku) {
        synchronized (this) {
            return m_ProductDetails.get(sku);
        }
    }

    public boolean isEmpty() {
        synchronized (this) {
            return m_ProductDetails.isEmpty();
        }
    }

    public void updatePurchase(BillingPurchaseInfo purchase) {
        synchronized (this) {
            // Only Purchased-state purchases are kept; other states are ignored and do not remove
            // an existing entry.
            if (purchase.getPurchaseState() == BillingClient.BillingTransactionStatus.Purchased) {
                m_UnconsumedPurchases.put(purchase.getPurchaseToken(), purchase);
            }
        }
    }

    public BillingPurchaseInfo getTransactionData(String transactionId){
        synchronized (this) {
            // transactionId is the purchase token used as the key in updatePurchase.
            return m_UnconsumedPurchases.get(transactionId);
        }
    }

    public boolean findAnyUnconsumedPurchaseExcept(String productId) {
        synchronized (this) {
            for (BillingPurchaseInfo purchase : m_UnconsumedPurchases.values()) {
                if (purchase.getPurchaseState() == BillingClient.BillingTransactionStatus.Purchased) {
                    // E.g. an unacknowledged purchase of "gem" makes this true for "coin" but
                    // false for "gem".
                    if (!purchase.isAcknowledged() && !purchase.getSku().equals(productId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public BillingPurchaseInfo getUnconsumedPurchaseDataBySku(String sku) {
        synchronized (this) {
            for (BillingPurchaseInfo purchase : m_UnconsumedPurchases.values()) {
                if (purchase.getPurchaseState() == BillingClient.BillingTransactionStatus.Purchased) {
                    if (purchase.getSku().equals(sku)) {
                        return purchase;
                    }
                }
            }
        }
        return null;
    }


    public void consumePurchase(String token) {
        synchronized (this) {
            // An unknown token is a no-op.
            m_UnconsumedPurchases.remove(token);
        }
    }

    public void removeAllPendings(){
        synchronized (this) {
            m_UnconsumedPurchases.clear();
        }
    }

}
