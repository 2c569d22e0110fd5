// Stand-in for the AndServer local HTTP server library's PathMissingException: answered as 400 Bad Request.
package com.yanzhenjie.andserver.error;

/**
 * Extends IllegalArgumentException here, not the library's status-carrying HTTP exception.
 */
public class PathMissingException extends IllegalArgumentException {
    public PathMissingException(String name) {
        super("a path variable is missing: " + name);
    }
}
