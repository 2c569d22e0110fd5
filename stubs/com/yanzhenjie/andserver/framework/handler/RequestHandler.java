// Stand-in for the AndServer local HTTP server library's RequestHandler: what answers one route.
package com.yanzhenjie.andserver.framework.handler;

import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

public interface RequestHandler {
    View handle(HttpRequest request, HttpResponse response) throws Throwable;
}
