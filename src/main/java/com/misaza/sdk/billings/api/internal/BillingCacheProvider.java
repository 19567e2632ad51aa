/*
 * Keeps shared billing state for the SDK: product details keyed by SKU, plus the sandbox flag and
 * the current account, channel, open ID and union ID. Product methods and the user setters lock on
 * this instance, so updates from different threads do not interleave. The user getters and both
 * sandbox accessors read and write without a lock.
 */
package com.misaza.sdk.billings.api.internal;

import com.misaza.sdk.billings.api.ProductDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingCacheProvider {
    /**
     * Public and mutable, so code that uses the map directly does not take the instance lock that
     * the methods below rely on.
     */
    public final Map<String, ProductDetails> _products = new HashMap<>();
    private boolean sandbox;
    private String accountIdentifier;
    private String channel;
    private String openId;
    private String unionId;

    /**
     * A null list is ignored. Null entries and entries with a null SKU are skipped. When two
     * entries share a SKU, the later one replaces the earlier.
     */
    public void updateProducts(List<ProductDetails> list) {
        if (list == null) {
            return;
        }
        synchronized (this) {
            for (ProductDetails details : list) {
                if (details == null || details.getSku() == null) continue;
                _products.put(details.getSku(), details);
            }
        }
    }

    /**
     * Unlike updateProducts there is no null check here, so a null details throws
     * NullPointerException on getSku.
     */
    public void updateProduct(ProductDetails details) {
        synchronized (this) {
            _products.put(details.getSku(), details);
        }
    }

    public ProductDetails getProduct(String sku) {
        synchronized (this) {
            return _products.get(sku);
        }
    }

    public void removeProduct(String sku) {
        synchronized (this) {
            _products.remove(sku);
        }
    }

    public void clearProducts() {
        synchronized (this) {
            _products.clear();
        }
    }

    public void setSandbox(boolean isSandbox) {
        this.sandbox = isSandbox;
    }

    public boolean isSandbox() {
        return this.sandbox;
    }

    public void setUser(String accountIdentifier) {
        synchronized (this) {
            this.accountIdentifier = accountIdentifier;
        }
    }

    public String getUser() {
        return this.accountIdentifier;
    }

    public void setChannel(String channel) {
        synchronized (this) {
            this.channel = channel;
        }
    }

    public String getChannel() {
        return this.channel;
    }

    public void setOpenId(String openId) {
        synchronized (this) {
            this.openId = openId;
        }
    }

    public String getOpenId() {
        return this.openId;
    }

    public void setUnionId(String unionId) {
        synchronized (this) {
            this.unionId = unionId;
        }
    }

    public String getUnionId() {
        return this.unionId;
    }
}
