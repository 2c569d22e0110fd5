// Stand-in for the AndServer-like local HTTP server library's Server (the app names it localserver.LocalServer), with the route register its annotation processor generates: serves app.net.ApiRouter over NanoHTTPD.
package localserver;


import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.RequestBody;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.net.ApiRouter;
import fi.iki.elonen.NanoHTTPD;

public class LocalServer {

    public interface LocalServerListener {
        void onStarted();

        void onStopped();

        void onError(Exception e);
    }

    private final int port;
    private final int timeoutMillis;
    private final LocalServerListener listener;
    private final MappingAdapter router = new ApiRouter();
    private NanoHTTPD httpd;

    LocalServer(int port, int timeoutMillis, LocalServerListener listener) {
        this.port = port;
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
    }

    /**
     * Binds the port on the calling thread and calls the listener there, while the library's
     * server starts on a worker thread, posts listener calls to the main thread and ignores
     * startup while already running.
     */
    public void startup() {
        httpd = new NanoHTTPD(port) {
            @Override
            public Response serve(IHTTPSession session) {
                return answer(session);
            }
        };
        try {
            httpd.start(timeoutMillis, true);
            listener.onStarted();
        } catch (IOException e) {
            httpd = null;
            listener.onError(e);
        }
    }

    public boolean isRunning() {
        return httpd != null && httpd.isAlive();
    }

    public void shutdown() {
        httpd.stop();
        httpd = null;
        listener.onStopped();
    }

    /** Runs the route the request names: 404 for none, 400 for a missing part, 500 for a failing route. */
    private NanoHTTPD.Response answer(NanoHTTPD.IHTTPSession session) {
        RequestHandler handler = router.handler(session.getUri(), session.getMethod().name());
        if (handler == null) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        }
        try {
            Object output = handler.handle(new Request(session), null).output();
            String type = output instanceof JSONObject ? "application/json" : "text/plain";
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, type + "; charset=utf-8", String.valueOf(output));
        } catch (IllegalArgumentException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
        } catch (Throwable e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private class Request implements HttpRequest {
        private final NanoHTTPD.IHTTPSession session;

        Request(NanoHTTPD.IHTTPSession session) {
            this.session = session;
        }

        @Override
        public String getPath() {
            return session.getUri();
        }

        @Override
        public HttpMethod getMethod() {
            return HttpMethod.valueOf(session.getMethod().name());
        }

        /** Reads Content-Length bytes in the Content-Type charset (UTF-8 unless given); null without a body. */
        @Override
        public RequestBody getBody() {
            return () -> {
                String length = session.getHeaders().get("content-length");
                if (length == null || Integer.parseInt(length) == 0) {
                    return null;
                }
                byte[] bytes = new byte[Integer.parseInt(length)];
                InputStream in = session.getInputStream();
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                String type = session.getHeaders().get("content-type");
                Charset charset = StandardCharsets.UTF_8;
                if (type != null && type.contains("charset=")) {
                    charset = Charset.forName(type.substring(type.indexOf("charset=") + 8).split(";")[0].trim());
                }
                return new String(bytes, 0, read, charset);
            };
        }

        @Override
        public String getParameter(String name) {
            // Only query-string values are found, since NanoHTTPD's parseBody is never called,
            // while the library's request also reads form-encoded body fields.
            List<String> values = session.getParameters().get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }
}
