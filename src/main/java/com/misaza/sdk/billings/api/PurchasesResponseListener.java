package com.misaza.sdk.billings.api;

import java.util.List;

/**
 * 查询购买信息响应结果的回调接口
 */
public interface PurchasesResponseListener {
    /**
     * 响应事件
     *
     * @param billingResult Response Code and message information
     * @param list          用户的购买记录列表
     */
    void onQueryPurchasesResponse(BillingResult billingResult, List<BillingPurchaseInfo> list);
}
