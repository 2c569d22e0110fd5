// Stand-in for the AndServer local HTTP server library's ParamMissingException: answered as 400 Bad Request.
package com.yanzhenjie.andserver.error;

/**
 * Extends IllegalArgumentException here, not the library's status-carrying HTTP exception.
 */
public class ParamMissingException extends IllegalArgumentException {
    public ParamMissingException(String name) {
        super("a query parameter is missing: " + name);
    }
}
