/*
 * Sends the app's backend calls over OkHttp and reports each outcome to an Android Handler as a
 * Message. Every request URL is BASE_URL followed by a relative command, and every request carries
 * the same Token and Platform headers. Calls are enqueued asynchronously, so results come back on
 * OkHttp's callback thread and are posted to the Handler rather than returned. A normal reply is
 * delivered under the caller's what code with the raw text attached, and a transport failure is
 * delivered as 998.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.util2.LoginPrefs;

import com.alibaba.fastjson.JSON;
import com.jalnevio.se.requestBean.ListResultBean;
import com.jalnevio.se.requestBean.ResultBean;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpRequester implements RequestSender {
    /**
     * One client with fixed timeouts is reused for every request made through this instance.
     */
    private OkHttpClient client;
    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");
    // The backend's base URL; the system property "server.url" points it at another host.
    private static final String BASE_URL =
            System.getProperty("server.url", "https://server.example/center_server/");

    public OkHttpRequester() {
        // Connecting may take up to 20 s, and reading and writing up to 60 s each; past that the
        // call fails and onFailure posts 998.
        client = new OkHttpClient.Builder()
                .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                .readTimeout(60000L, TimeUnit.MILLISECONDS)
                .writeTimeout(60000L, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Builds the header as token, colon, user id. For example, token "abc" with user id "7" gives
     * "abc:7", and a missing token becomes empty, giving ":7".
     */
    private String buildTokenHeader(Context context) {
        String token = LoginPrefs.getToken(context);
        if (token == null) {
            token = "";
        }
        return token + ":" + LoginPrefs.getUserId(context);
    }

    /**
     * Shared by the delete, JSON post, body post and patch senders. It enqueues the call off the
     * caller's thread and turns the outcome into exactly one Handler message.
     */
    private void execute(Request req, Handler handler, final int what) {
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure message carries only the 998 code and no data bundle, so a receiver
                // has no "result" text to read in this case.
                Message msg = handler.obtainMessage();
                msg.what = 998;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read into a string before dispatch.
                String result = response.body().string();
                dispatchResponse(result, handler, what);
            }
        });
    }

    // 30000 in the response code maps to 997, unparsable responses to 999
    private void dispatchResponse(String result, Handler handler, int what) {
        // A message obtained from the Handler already targets it, so the sendMessage below
        // delivers to that same Handler.
        Message msg = handler.obtainMessage();

        Bundle bd = new Bundle();
        // The raw text is attached whatever code is chosen below, so a receiver of the caller's
        // code, 997 or 999 can inspect it.
        bd.putString("result", result);
        msg.setData(bd);

        try {
            // The single-object bean is tried first, and if parsing or reading its code throws,
            // the list bean is tried next. A reply whose code is 30000 yields 997 whichever bean
            // parses it, while code 200 yields the caller's what.
            ResultBean bean = JSON.parseObject(result, ResultBean.class);
            int code = bean.getCode();
            if (code == 30000) {
                msg.what = 997;
            } else {
                msg.what = what;
            }
        } catch (Exception e) {
            try {
                ListResultBean bean = JSON.parseObject(result, ListResultBean.class);
                if (bean.getCode() == 30000) {
                    msg.what = 997;
                } else {
                    msg.what = what;
                }
            } catch (Exception ex) {
                // Reached only when neither bean can be parsed from the text.
                msg.what = 999;
            }
        }
        handler.sendMessage(msg);
    }

    @Override
    public void sendDelete(Handler handler, int what, String cmd, Context context) {
        // cmd is appended directly to BASE_URL, so it must not repeat a separator the base already
        // ends with. This DELETE carries no body.
        final Request request = new Request.Builder()
                .url(BASE_URL + cmd)
                .addHeader("Token", buildTokenHeader(context))
                .addHeader("Platform", "APP")
                .delete()
                .build();
        execute(request, handler, what);
    }

    @Override
    public void sendPostJson(Handler handler, int what, String cmd, String jsonBody, Context context) {
        // The JSON string is sent as given with the JSON media type; nothing here checks that it
        // is valid JSON.
        final Request request = new Request.Builder()
                .url(BASE_URL + cmd)
                .addHeader("Token", buildTokenHeader(context))
                .addHeader("Platform", "APP")
                .post(RequestBody.Companion.create(JSON_MEDIA_TYPE, jsonBody))
                .build();
        execute(request, handler, what);
    }

    @Override
    public void sendGet(Handler handler, int what, String cmd, Context context) {
        // Precondition: BASE_URL plus cmd must form a valid http or https URL, because parse
        // returns null otherwise and newBuilder is called on the result.
        HttpUrl url = HttpUrl.parse(BASE_URL + cmd);

        // No parameters are added, so the request URL equals the parsed one.
        HttpUrl.Builder urlBuilder = url.newBuilder();
        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Token", buildTokenHeader(context))
                .addHeader("Platform", "APP")
                .build();

        // Uses the same failure and response handling as execute, written inline.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = handler.obtainMessage();
                msg.what = 998;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String result = response.body().string();
                dispatchResponse(result, handler, what);
            }
        });
    }

    @Override
    public void sendPostBody(Handler handler, int what, String cmd, RequestBody body, Context context) {
        // The caller supplies the body along with its media type; ServerApi uses this for the
        // database file upload.
        final Request request = new Request.Builder()
                .url(BASE_URL + cmd)
                .addHeader("Token", buildTokenHeader(context))
                .addHeader("Platform", "APP")
                .post(body)
                .build();
        execute(request, handler, what);
    }

    @Override
    public void sendGetWithParams(Handler handler, int what, String cmd, Map<String, Object> params, Context context) {
        HttpUrl url = HttpUrl.parse(BASE_URL + cmd);
        HttpUrl.Builder urlBuilder = url.newBuilder();

        // Null params send the bare URL, and null values become empty parameters. For example,
        // {"page": 2, "q": null} adds page=2&q= in the map's iteration order, with OkHttp doing
        // the encoding.
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String value = entry.getValue() == null ? "" : entry.getValue().toString();
                urlBuilder = urlBuilder.addQueryParameter(entry.getKey(), value);
            }
        }

        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Token", buildTokenHeader(context))
                .addHeader("Platform", "APP")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = handler.obtainMessage();
                msg.what = 998;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String result = response.body().string();
                dispatchResponse(result, handler, what);
            }
        });
    }

    @Override
    public void sendPatch(Handler handler, int what, String cmd, String jsonBody, Context context) {
        // A PATCH with a JSON body, otherwise built the same way as sendPostJson.
        final Request request = new Request.Builder()
                .url(BASE_URL + cmd)
                .addHeader("Token", buildTokenHeader(context))
                .addHeader("Platform", "APP")
                .patch(RequestBody.Companion.create(JSON_MEDIA_TYPE, jsonBody))
                .build();
        execute(request, handler, what);
    }


}
