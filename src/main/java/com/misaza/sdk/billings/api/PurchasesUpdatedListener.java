package com.misaza.sdk.billings.api;

import java.util.List;

/**
 * 当用户的购买内容更新时的监听
 */
public interface PurchasesUpdatedListener {
    /**
     * @param billingResult 错误码和消息信息
     * @param list          最新的用户购买明细
     */
    void onPurchasesUpdated(BillingResult billingResult, List<BillingPurchaseInfo> list);
}
