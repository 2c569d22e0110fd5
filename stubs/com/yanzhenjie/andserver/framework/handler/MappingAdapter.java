// Stand-in for the AndServer local HTTP server library's MappingAdapter: picks the route handler for a request.
package com.yanzhenjie.andserver.framework.handler;

import com.yanzhenjie.andserver.framework.mapping.Mapping;

import java.util.Map;

public abstract class MappingAdapter {

    protected abstract Map<Mapping, RequestHandler> getMappingMap();

    /** The handler of the first route whose paths and methods take the request, or null. */
    public RequestHandler handler(String path, String method) {
        // A fitting path with a method that is not listed gives null and so 404, where the library
        // answers 405.
        for (Map.Entry<Mapping, RequestHandler> route : getMappingMap().entrySet()) {
            if (route.getKey().path().match(path) != null && route.getKey().method().allows(method)) {
                return route.getValue();
            }
        }
        return null;
    }
}
