/*
 * Carries a response code and message set only through Builder, whose build() copies both onto a
 * new instance; isSuccessful() compares the code against BillingClient.BillingResponseCode.OK.
 */
package com.misaza.sdk.billings.api;

/**
 * 计费操作的结果, 包括服务器响应代码和调试消息
 */
public final class BillingResult {
    private int responseCode;
    private String message;

    /**
     * 判断操作是否成功
     *
     * @return 成功返回true; 否则为false
     */
    public boolean isSuccessful() {
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * 获取计费操作的响应码(不包含调试消息)
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * 获取消息
     */
    public String getMessage() {
        return message;
    }

    /**
     * 获取带调试消息的字符串代码
     */
    public String getDebugMessage(){
        // For code 3 and message "timeout" this yields "responseCode:3, ,message:timeout"; a null
        // message prints as "null".
        return "responseCode:" + responseCode + ", ,message:" + message;
    }

    /**
     *
     * @return 构造此类实例的Builder。
     */
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private int responseCode;
        private String message;

        private Builder() {}

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        /**
         * Values never set stay at 0 and null, and each call returns a fresh result.
         */
        public BillingResult build() {
            BillingResult result = new BillingResult();
            result.responseCode = this.responseCode;
            result.message = this.message;
            return result;
        }
    }
}
