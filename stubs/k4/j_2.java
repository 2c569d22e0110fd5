// Stand-in for the AndServer-like local HTTP server library's ParamValidateException (minified k4.j_2): answered as 400 Bad Request.
package k4;

public class j_2 extends IllegalArgumentException {
    public j_2(Throwable cause) {
        super("a parameter cannot be read", cause);
    }
}
