/*
 * Answers GET /user/{userId} by taking userId from the path and key from the query string,
 * rejecting either one when it is empty. It returns the JSON the shared PayloadBuilder builds from
 * the two values, and reports missing values through the framework's path and parameter
 * exceptions.
 */
package app.net;

import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.error.ParamValidateException;
import com.yanzhenjie.andserver.error.PathMissingException;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserDetailHandler extends MappingHandler {

    private PayloadBuilder payloadBuilder;

    public UserDetailHandler(PayloadBuilder payloadBuilder, Mapping conditions, Addition options,
                             CrossOrigin crossOrigin) {
        super(payloadBuilder, conditions, options, crossOrigin);
        this.payloadBuilder = payloadBuilder;
    }


    @Override
    protected View onHandle(final HttpRequest request, final HttpResponse response) throws JSONException {
        String path = request.getPath();
        // Variables are extracted by matching the request path against this handler's mapping, so
        // the name must equal the {userId} placeholder registered in ApiRouter.
        String userIdString = getPathVariable(path).get("userId");
        // TextUtils.isEmpty treats null and "" alike, so both end in PathMissingException.
        if (TextUtils.isEmpty(userIdString)) {
            throw new PathMissingException("userId");
        }
        String userId;
        try {
            userId = String.valueOf(userIdString);
        } catch (Throwable xcp) {
            throw new ParamValidateException(xcp);
        }
        // key comes from the query string. For example, GET /user/42?key=abc yields id "42" and
        // key "abc".
        String keyString = request.getParameter("key");
        if (TextUtils.isEmpty(keyString)) {
            throw new ParamMissingException("key");
        }
        String key;
        try {
            key = String.valueOf(keyString);
        } catch (Throwable xcp) {
            throw new ParamValidateException(xcp);
        }
        // No lookup takes place; the payload echoes the id and key together with a fixed extra
        // field.
        JSONObject jobject = payloadBuilder.buildIdKeyPayload(userId, key);
        return new ObjectView(true, jobject);
    }

}
