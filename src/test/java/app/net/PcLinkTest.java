/*
 * Before each test this starts the app's LocalServer on port 8080, then drives its routes over
 * HTTP with OkHttp. Each test checks the status codes and JSON replies, and what HttpCallStore
 * holds afterward. The listener appends every start, error and stop callback to events. That list
 * is shared by every server built in a test, so the busy-port test can check the order of
 * callbacks across two instances.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.callpopup.HttpCallStore;
import localserver.LocalServer;
import localserver.LocalServerBuilder;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The PC link: the app's local HTTP routes on port 8080, driven as the PC's dialing assistant does. */
@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {
    private static final String BASE = "http://127.0.0.1:8080";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client serves every request. Each response is closed after its body is read.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Records the listener callbacks in the order they fire.
     */
    private final List<String> events = new ArrayList<>();
    private Context context;
    private LocalServer server;

    /**
     * Every instance is built on port 8080, so a second one built while the first runs has to
     * collide with it.
     */
    private LocalServer build() {
        return LocalServerBuilder.create(context).port(8080).timeout(10, TimeUnit.SECONDS)
                .listener(new LocalServer.LocalServerListener() {
                    @Override
                    public void onStarted() {
                        events.add("started");
                    }

                    @Override
                    public void onStopped() {
                        events.add("stopped");
                    }

                    @Override
                    public void onError(Exception e) {
                        events.add("error");
                    }
                }).build();
    }

    @Before
    public void startServer() {
        context = RuntimeEnvironment.getApplication();
        server = build();
        server.startup();
    }

    @After
    public void stopServer() {
        // The busy-port test has already shut the server down, so shutdown is called only when it
        // is still running.
        if (server.isRunning()) {
            server.shutdown();
        }
    }

    /**
     * Asserts the expected status code and returns the body as a string. The try block closes the
     * response either way.
     */
    private String call(Request request, int code) throws Exception {
        try (Response response = client.newCall(request).execute()) {
            assertEquals(code, response.code());
            return response.body().string();
        }
    }

    private String get(String path, int code) throws Exception {
        return call(new Request.Builder().url(BASE + path).build(), code);
    }

    private String post(String path, String body, int code) throws Exception {
        return call(new Request.Builder().url(BASE + path).post(RequestBody.create(body, JSON)).build(), code);
    }

    @Test
    public void thePcAsksForACallAndReadsItsStatus() throws Exception {
        JSONObject asked = new JSONObject(post("/start_call", "{\"number\":\"13812345678\"}", 200));
        assertEquals("13812345678", asked.getString("call_number"));
        // The reply echoes the number with call_status "0". The status kept in HttpCallStore stays
        // "N".
        assertEquals("0", asked.getString("call_status"));
        assertEquals("N", HttpCallStore.getCallStatus(context));

        // Setting the stored status to "1" shows up in get_call, so that route reads its status
        // from HttpCallStore.
        HttpCallStore.setCallStatus(context, "1");
        JSONObject state = new JSONObject(get("/get_call/", 200));
        assertEquals("13812345678", state.getString("call_number"));
        assertEquals("1", state.getString("call_status"));

        // The trailing slash is accepted. A number with letters still gets 200, but with status
        // "3", and the stored status stays "N".
        JSONObject bad = new JSONObject(post("/start_call/", "{\"number\":\"12ab\"}", 200));
        assertEquals("3", bad.getString("call_status"));
        assertEquals("N", HttpCallStore.getCallStatus(context));
    }

    @Test
    public void heartbeatAndTokenAndStatusAnswer() throws Exception {
        long before = System.currentTimeMillis();
        assertEquals("OK", get("/heart", 200));
        // The heart route stores the time of the beat, which must not be earlier than the time
        // taken before the request.
        assertTrue(HttpCallStore.getLastHeart(context) >= before);
        assertEquals("SERVER OK", get("/", 200));

        // The token route answers with whatever value HttpCallStore holds.
        HttpCallStore.setBaiduToken(context, "tok-1");
        assertEquals("tok-1", new JSONObject(post("/token", "", 200)).getString("baidu_token"));
    }

    @Test
    public void userRoutesTakeTheirParametersAndRefuseMissingOnes() throws Exception {
        // The id comes from the path and the key from the query. Without the key the route answers
        // 400.
        JSONObject detail = new JSONObject(get("/user/42?key=abc", 200));
        assertEquals("42", detail.getString("id"));
        assertEquals("abc", detail.getString("key"));
        get("/user/42", 400);
        JSONObject item = new JSONObject(get("/user/item?name=张三&id=7", 200));
        assertEquals("张三", item.getString("name"));
        // Login echoes its JSON body unchanged. An empty body gets 400 here and at start_call, and
        // a body that is not JSON gets 500 there. A GET to a POST route, or an unknown path, gets
        // 404.
        assertEquals("{\"user\":\"李四\"}", post("/user/login", "{\"user\":\"李四\"}", 200));
        post("/user/login", "", 400);
        post("/start_call", "", 400);
        post("/start_call", "not json", 500);
        get("/start_call", 404);
        get("/nothing", 404);
    }

    @Test
    public void aBusyPortReportsAnErrorAndShutdownStops() throws Exception {
        LocalServer second = build();
        second.startup();
        // The port is taken, so the second server reports an error instead of starting. The events
        // so far are the first server's start and then this error.
        assertFalse(second.isRunning());
        assertEquals(List.of("started", "error"), events);

        server.shutdown();
        assertFalse(server.isRunning());
        // Shutting down the first server adds "stopped" after those two events.
        assertEquals("stopped", events.get(2));
    }
}
