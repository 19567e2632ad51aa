package com.misaza.sdk.billings.api;

/**
 * 完成交易响应事件回调
 */
public interface FinishTransactionResponseListener {
    /**
     * @param billingResult Response Code and message information
     * @param data          返回的数据
     */
    void onResponse(BillingResult billingResult, String data);
}
