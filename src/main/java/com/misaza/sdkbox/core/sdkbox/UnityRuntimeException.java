/*
 * Runtime exception whose cause is a plain Throwable carrying a stack trace passed in as text, so
 * that trace shows as the cause message.
 */
package com.misaza.sdkbox.core.sdkbox;

public class UnityRuntimeException extends RuntimeException {

    public UnityRuntimeException(String message, String stackTraceStr) {
        super(message, new Throwable(stackTraceStr));
    }

    public static UnityRuntimeException create(String message, String stackTraceStr) {
        return new UnityRuntimeException(message, stackTraceStr);
    }
}
