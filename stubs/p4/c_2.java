// Stand-in for the AndServer-like local HTTP server library's method condition (minified p4.c_2; a = addRule): the HTTP methods a route answers.
package p4;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

    private final List<String> rules = new ArrayList<>();

    public void a(String method) {
        rules.add(method);
    }

    public boolean allows(String method) {
        return rules.contains(method);
    }
}
