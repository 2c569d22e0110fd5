// Stand-in for the AndServer-like local HTTP server library's BodyMissingException (minified k4.a_2): answered as 400 Bad Request.
package k4;

public class a_2 extends IllegalArgumentException {
    public a_2() {
        super("the request has no body");
    }
}
