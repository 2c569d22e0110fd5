// Stand-in for the AndServer-like local HTTP server library's Mapping (minified p4.b_2; h = setPath, g = setMethod): the conditions of one route.
package p4;

public class b_2 {

    private f_2 path;
    private c_2 method;

    public void h(f_2 path) {
        this.path = path;
    }

    public void g(c_2 method) {
        this.method = method;
    }

    public f_2 path() {
        return path;
    }

    public c_2 method() {
        return method;
    }
}
