package app.net;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.error.ParamValidateException;
import com.yanzhenjie.andserver.error.PathMissingException;
import com.yanzhenjie.andserver.framework.MessageConverter;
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
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserDetailHandler extends MappingHandler {

    private Object payloadBuilder;

    public UserDetailHandler(Object payloadBuilder, Mapping conditions, Addition options,
                             CrossOrigin processor) {
        super(payloadBuilder, conditions, options, processor);
        this.payloadBuilder = payloadBuilder;
    }


    @Override
    protected View onHandle(final HttpRequest request, final HttpResponse response) throws JSONException {
        Context androidContext = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();
        Object converterAttribute = request.getAttribute("http.message.converter");
        if (converterAttribute != null && converterAttribute instanceof MessageConverter) {
            MessageConverter converter = (MessageConverter) converterAttribute;
        }
        if (request instanceof MultipartRequest) {
            MultipartRequest entityRequest = (MultipartRequest) request;
        }
        RequestBody reqBody = method.allowBody() ?
                request.getBody() : null;
        String userIdString = (String) getPathVariable(path).get("userId");
        if (TextUtils.isEmpty(userIdString)) {
            throw new PathMissingException("userId");
        }
        String userId;
        try {
            userId = String.valueOf(userIdString);
        } catch (Throwable xcp) {
            throw new ParamValidateException(xcp);
        }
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
        JSONObject jobject = ((PayloadBuilder) payloadBuilder).buildIdKeyPayload(userId, key);
        return new ObjectView(true, jobject);
    }

}
