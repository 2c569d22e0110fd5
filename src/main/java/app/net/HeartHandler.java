/*
 * Records a heartbeat. Each matched request makes the shared PayloadBuilder store the current time
 * as the last heartbeat, and the text it returns is sent back as the view.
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

public final class HeartHandler extends MappingHandler {

    private PayloadBuilder payloadBuilder;

    public HeartHandler(PayloadBuilder payloadBuilder, Mapping conditions, Addition options,
                        CrossOrigin crossOrigin) {
        super(payloadBuilder, conditions, options, crossOrigin);
        this.payloadBuilder = payloadBuilder;
    }


    @Override
    protected View onHandle(final HttpRequest request, final HttpResponse response) {
        // The timestamp is written on every matched request, and nothing from the request is read,
        // so any query string has no effect.
        String rt = payloadBuilder.recordHeartbeat();

        return new ObjectView(true, rt);
    }

}
