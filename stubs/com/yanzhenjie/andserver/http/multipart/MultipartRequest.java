// Stand-in for the AndServer local HTTP server library's MultipartRequest; the server parses no multipart bodies.
package com.yanzhenjie.andserver.http.multipart;

import com.yanzhenjie.andserver.http.HttpRequest;

public interface MultipartRequest extends HttpRequest {
}
