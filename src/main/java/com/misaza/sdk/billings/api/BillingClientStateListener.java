package com.misaza.sdk.billings.api;

/**
 * Listener for the billing client state.
 *
 */
public interface BillingClientStateListener {

    /**
     * Called to notify that setup is complete.
     *
     * @param billingResult A {@link BillingResult} containing the result of the setup process in the response's
     *                      {@link BillingResult#getResponseCode}.
     */
    void onBillingSetupFinished(BillingResult billingResult);

    /**
     * Called to notify that connection to the billing service has been lost.
     */
    void onBillingServiceDisconnected();
}
