// Stand-in for the AndServer-like local HTTP server library's ParamMissingException (minified k4.i_2): answered as 400 Bad Request.
package k4;

public class i_2 extends IllegalArgumentException {
    public i_2(String name) {
        super("a query parameter is missing: " + name);
    }
}
