/*
 * Answers an AndServer request by reading the request parameters name and id, requiring both, and
 * returning the shared PayloadBuilder's buildNamePayload result as a successful ObjectView.
 */
package app.net;

import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

import org.json.JSONException;

public final class UserItemHandler extends MappingHandler {

    private PayloadBuilder payloadBuilder;

    public UserItemHandler(PayloadBuilder payloadBuilder, Mapping conditions, Addition options,
                           CrossOrigin crossOrigin) {
        super(payloadBuilder, conditions, options, crossOrigin);
        this.payloadBuilder = payloadBuilder;
    }


    @Override
    protected View onHandle(final HttpRequest request, final HttpResponse response) throws JSONException {
        String name = request.getParameter("name");
        // TextUtils.isEmpty treats a missing parameter (null) and an empty string alike, so either
        // ends the request with ParamMissingException naming the field. Name is checked before id,
        // so when both are missing only name is reported.
        if (TextUtils.isEmpty(name)) {
            throw new ParamMissingException("name");
        }
        String id = request.getParameter("id");
        if (TextUtils.isEmpty(id)) {
            throw new ParamMissingException("id");
        }
        return new ObjectView(true, payloadBuilder.buildNamePayload(name, id));
    }

}
