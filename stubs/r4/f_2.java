// Stand-in for the AndServer-like local HTTP server library's RequestBody (minified r4.f_2; c = string).
package r4;

import java.io.IOException;

public interface f_2 {
    /** The body as text, or null when the request has none. */
    String c() throws IOException;
}
