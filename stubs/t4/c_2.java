// Stand-in for the AndServer-like local HTTP server library's MultipartRequest (minified t4.c_2); the server parses no multipart bodies.
package t4;

import com.yanzhenjie.andserver.http.HttpRequest;

public interface c_2 extends HttpRequest {
}
