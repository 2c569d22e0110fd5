// Stand-in for the AndServer-like local HTTP server library's MappingAdapter (minified o4.b_2; g = getMappingMap): picks the route handler for a request.
package o4;

import com.yanzhenjie.andserver.framework.mapping.Mapping;

import java.util.Map;

public abstract class b_2 {

    protected abstract Map<Mapping, f_2> g();

    /** The handler of the first route whose paths and methods take the request, or null. */
    public f_2 handler(String path, String method) {
        for (Map.Entry<Mapping, f_2> route : g().entrySet()) {
            if (route.getKey().path().match(path) != null && route.getKey().method().allows(method)) {
                return route.getValue();
            }
        }
        return null;
    }
}
