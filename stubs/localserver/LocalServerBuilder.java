// Stand-in for the AndServer-like local HTTP server library's server builder (the app names it localserver.LocalServerBuilder).
package localserver;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class LocalServerBuilder {

    private int port;
    private int timeoutMillis;
    private LocalServer.LocalServerListener listener;

    /**
     * The context is ignored here, while the library's builder keeps it.
     */
    public static LocalServerBuilder create(Context context) {
        return new LocalServerBuilder();
    }

    public LocalServerBuilder port(int port) {
        this.port = port;
        return this;
    }

    public LocalServerBuilder timeout(int timeout, TimeUnit unit) {
        timeoutMillis = (int) unit.toMillis(timeout);
        return this;
    }

    public LocalServerBuilder listener(LocalServer.LocalServerListener listener) {
        this.listener = listener;
        return this;
    }

    public LocalServer build() {
        return new LocalServer(port, timeoutMillis, listener);
    }
}
