// Stand-in for the AndServer-like local HTTP server library's HttpMethod (minified r4.b_2; a = allowBody).
package r4;

public enum b_2 {
    GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE;

    public boolean a() {
        return this == POST || this == PUT || this == PATCH || this == DELETE;
    }
}
