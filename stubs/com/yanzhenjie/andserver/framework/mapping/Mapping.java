// Stand-in for the AndServer local HTTP server library's Mapping: the conditions of one route.
package com.yanzhenjie.andserver.framework.mapping;

public class Mapping {

    private Path path;
    private Method method;

    public void setPath(Path path) {
        this.path = path;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Path path() {
        return path;
    }

    public Method method() {
        return method;
    }
}
