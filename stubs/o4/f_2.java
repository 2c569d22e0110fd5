// Stand-in for the AndServer-like local HTTP server library's RequestHandler (minified o4.f_2): what answers one route.
package o4;

import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

public interface f_2 {
    View handle(HttpRequest request, HttpResponse response) throws Throwable;
}
