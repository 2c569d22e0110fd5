/*
 * Serves the current call state by asking the shared PayloadBuilder for a JSON object with the
 * stored call number and status, and returns that object as the view.
 */
package app.net;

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

public final class GetCallHandler extends MappingHandler {

    private PayloadBuilder payloadBuilder;

    public GetCallHandler(PayloadBuilder payloadBuilder, Mapping conditions, Addition options,
                          CrossOrigin crossOrigin) {
        super(payloadBuilder, conditions, options, crossOrigin);
        this.payloadBuilder = payloadBuilder;
    }


    @Override
    protected View onHandle(final HttpRequest request, final HttpResponse response) throws JSONException {
        // The request is never read. The result depends only on what the call store last saved, so
        // repeated requests return the same values until startCall or other code changes them.
        JSONObject jobject = payloadBuilder.buildCallInfo();

        return new ObjectView(true, jobject);
    }

}
