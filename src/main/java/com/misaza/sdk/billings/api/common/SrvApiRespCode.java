/*
 * Integer status codes from the server API, held as constants on a source-retention annotation:
 * the annotation is dropped at compile time, and the constants act as named values to compare
 * response codes against.
 */
package com.misaza.sdk.billings.api.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Server API 接口返回的状态代码
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SrvApiRespCode {
    /**
     * 0. 请求处理成功
     */
    int OK = 0;
    /**
     * 2. 请求数据校验失败
     */
    int REQUEST_NOT_VALID = 2;
    /**
     * 3. 当前请求后续处理失败
     */
    int ACTION_ERROR = 3;
    /**
     * 4. 数据库连接失败
     */
    int DATABASE_CONN_ERROR = 4;
    /**
     * 5. 访问服务端接口超时
     */
    int REQUEST_TIMEOUT = 5;
    /**
     * 6. 数据库未查询到数据
     */
    int DATA_NOT_FOUND = 6;
    int PAYMENT_TRADE_HAS_CLOSED = 40001;

}
