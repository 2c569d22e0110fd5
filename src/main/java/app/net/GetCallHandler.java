package app.net;

import android.content.Context;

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

public final class GetCallHandler extends MappingHandler {

    private Object payloadBuilder;

    public GetCallHandler(Object payloadBuilder, Mapping conditions, Addition options,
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
        RequestBody reqBody = method.allowBody() ? request.getBody() : null;
        getPathVariable(path);

        JSONObject jobject = ((PayloadBuilder) payloadBuilder).buildCallInfo();

        return new ObjectView(true, jobject);
    }

}
