package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for a WeChat OpenSDK response; type 5 is a payment.
 */
public class BaseResp {
    public int errCode;
    public String errStr;
    private final int type;

    public BaseResp(int type, int errCode, String errStr) {
        this.type = type;
        this.errCode = errCode;
        this.errStr = errStr;
    }

    public int getType() {
        return type;
    }
}
