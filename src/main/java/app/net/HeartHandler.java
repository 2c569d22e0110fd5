package app.net;

import android.content.Context;

import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;

public final class HeartHandler extends o4.c_2 {

    private Object payloadBuilder;

    public HeartHandler(Object payloadBuilder, Mapping conditions, Addition options,
                        CrossOrigin processor) {
        super(payloadBuilder, conditions, options, processor);
        this.payloadBuilder = payloadBuilder;
    }


    @Override
    protected View g(final r4.c_2 request, final r4.d_2 response) {
        Context androidContext = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        r4.b_2 method = request.getMethod();
        Object converterAttribute = request.getAttribute("http.message.converter");
        if (converterAttribute != null && converterAttribute instanceof MessageConverter) {
            MessageConverter converter = (MessageConverter) converterAttribute;
        }
        if (request instanceof t4.c_2) {
            t4.c_2 entityRequest = (t4.c_2) request;
        }
        r4.f_2 reqBody = method.a() ?
                request.getBody() : null;
        f(path);

        String rt = ((PayloadBuilder) payloadBuilder).recordHeartbeat();

        return new ObjectView(true, rt);
    }

}
