// Stand-in for the AndServer local HTTP server library's MappingHandler: the base of the generated route handlers.
package com.yanzhenjie.andserver.framework.handler;

import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

import java.util.Map;

public abstract class MappingHandler implements RequestHandler {

    private final Mapping mapping;

    /**
     * host, addition and crossOrigin are dropped here, while the library's handler keeps them.
     */
    public MappingHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        this.mapping = mapping;
    }

    protected abstract View onHandle(HttpRequest request, HttpResponse response) throws Throwable;

    /** The "{name}" segments of the path under this handler's path rules. */
    protected Map<String, String> getPathVariable(String path) {
        return mapping.path().match(path);
    }

    @Override
    public View handle(HttpRequest request, HttpResponse response) throws Throwable {
        return onHandle(request, response);
    }
}
