// Stand-in for the AndServer local HTTP server library's RequestBody.
package com.yanzhenjie.andserver.http;

import java.io.IOException;

public interface RequestBody {
    /** The body as text, or null when the request has none. */
    String string() throws IOException;
}
