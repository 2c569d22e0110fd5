// Stand-in for the AndServer-like local HTTP server library's RequestHandler (minified o4.f_2): what answers one route.
package o4;

import com.yanzhenjie.andserver.framework.view.View;

public interface f_2 {
    View handle(r4.c_2 request, r4.d_2 response) throws Throwable;
}
