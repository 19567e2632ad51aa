package com.taptap.sdk.compliance.bean;

/**
 * Stand-in for the compliance service's payment check answer: status false means over the limit.
 */
public class CheckPaymentResult {
    private final boolean status;

    public CheckPaymentResult(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }
}
