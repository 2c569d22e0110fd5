// Stand-in for the AndServer local HTTP server library's HttpRequest.
package com.yanzhenjie.andserver.http;

public interface HttpRequest {

    String getPath();

    HttpMethod getMethod();

    RequestBody getBody();

    String getParameter(String name);
}
