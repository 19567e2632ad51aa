package com.misaza.sdk.billings.api;

import java.util.List;

/**
 * 获取商品结果的回调接口
 */
public interface ProductResponseListener {
    /**
     * 响应事件
     *
     * @param billingResult Response Code and message information
     * @param list          获取的商品详细情况列表
     */
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list);
}
