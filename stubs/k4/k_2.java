// Stand-in for the AndServer-like local HTTP server library's PathMissingException (minified k4.k_2): answered as 400 Bad Request.
package k4;

public class k_2 extends IllegalArgumentException {
    public k_2(String name) {
        super("a path variable is missing: " + name);
    }
}
