// Stand-in for the AndServer local HTTP server library's ParamValidateException: answered as 400 Bad Request.
package com.yanzhenjie.andserver.error;

/**
 * Extends IllegalArgumentException here, not the library's status-carrying HTTP exception.
 */
public class ParamValidateException extends IllegalArgumentException {
    public ParamValidateException(Throwable cause) {
        super("a parameter cannot be read", cause);
    }
}
