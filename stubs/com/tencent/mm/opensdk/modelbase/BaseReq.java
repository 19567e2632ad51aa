package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for a WeChat OpenSDK request.
 */
public abstract class BaseReq {
    public abstract int getType();

    public abstract boolean checkArgs();
}
