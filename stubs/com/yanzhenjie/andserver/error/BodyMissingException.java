// Stand-in for the AndServer local HTTP server library's BodyMissingException: answered as 400 Bad Request.
package com.yanzhenjie.andserver.error;

/**
 * Extends IllegalArgumentException here, not the library's status-carrying HTTP exception.
 */
public class BodyMissingException extends IllegalArgumentException {
    public BodyMissingException() {
        super("the request has no body");
    }
}
