// Stand-in for the AndServer-like local HTTP server library's ObjectView (minified q4.b_2): a route's answer object, sent as its text.
package q4;

public class b_2 implements c_2 {

    private final Object output;

    public b_2(boolean isRest, Object output) {
        this.output = output;
    }

    @Override
    public Object output() {
        return output;
    }
}
