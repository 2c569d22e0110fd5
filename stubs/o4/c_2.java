// Stand-in for the AndServer-like local HTTP server library's MappingHandler (minified o4.c_2; g = onHandle, f = getPathVariable): the base of the generated route handlers.
package o4;

import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

import java.util.Map;

public abstract class c_2 implements f_2 {

    private final Mapping mapping;

    public c_2(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        this.mapping = mapping;
    }

    protected abstract View g(HttpRequest request, HttpResponse response) throws Throwable;

    /** The "{name}" segments of the path under this handler's path rules. */
    protected Map<String, String> f(String path) {
        return mapping.path().match(path);
    }

    @Override
    public View handle(HttpRequest request, HttpResponse response) throws Throwable {
        return g(request, response);
    }
}
