// Stand-in for the AndServer local HTTP server library's HttpResponse; routes answer through their view, never through it.
package com.yanzhenjie.andserver.http;

public interface HttpResponse {
}
