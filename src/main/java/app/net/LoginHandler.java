/*
 * Echoes a JSON request body back to the caller. The body is read as text, parsed into a
 * JSONObject by the shared PayloadBuilder, and returned as the view, so a malformed body surfaces
 * as a JSONException thrown from onHandle.
 */
package app.net;

import com.yanzhenjie.andserver.error.BodyMissingException;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.RequestBody;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginHandler extends MappingHandler {

    private PayloadBuilder payloadBuilder;

    public LoginHandler(PayloadBuilder payloadBuilder, Mapping conditions, Addition options,
                        CrossOrigin crossOrigin) {
        super(payloadBuilder, conditions, options, crossOrigin);
        this.payloadBuilder = payloadBuilder;
    }


    @Override
    protected View onHandle(final HttpRequest request, final HttpResponse response) throws IOException, JSONException {
        HttpMethod method = request.getMethod();
        // A body is fetched only for methods that allow one, and ApiRouter maps this handler to
        // POST only.
        RequestBody reqBody = method.allowBody() ?
                request.getBody() : null;
        String body = reqBody.string();
        // A null body text is reported through the framework's BodyMissingException and is never
        // passed to the parser.
        if (body == null) {
            throw new BodyMissingException();
        }

        JSONObject jobject = payloadBuilder.parseJson(body);

        return new ObjectView(true, jobject);
    }

}
