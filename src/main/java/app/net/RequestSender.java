/*
 * Declares the asynchronous requests that ServerApi issues, each taking a relative command path, a
 * Context used for credentials, and a Handler with a what code through which the reply arrives as
 * a Message.
 */
package app.net;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import okhttp3.RequestBody;

public interface RequestSender {

    void sendDelete(Handler handler, int what, String cmd, Context context);

    void sendPostJson(Handler handler, int what, String cmd, String jsonBody, Context context);

    void sendGet(Handler handler, int what, String cmd, Context context);

    void sendPostBody(Handler handler, int what, String cmd, RequestBody body, Context context);

    void sendGetWithParams(Handler handler, int what, String cmd, Map<String, Object> params, Context context);

    void sendPatch(Handler handler, int what, String cmd, String jsonBody, Context context);
}
