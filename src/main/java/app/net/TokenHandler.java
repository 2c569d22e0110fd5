package app.net;

import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;

import org.json.JSONException;

public final class TokenHandler extends o4.c_2 {

    private Object payloadBuilder;

    public TokenHandler(Object payloadBuilder, Mapping conditions, Addition options,
                        CrossOrigin processor) {
        super(payloadBuilder, conditions, options, processor);
        this.payloadBuilder = payloadBuilder;
    }


    @Override
    protected q4.c_2 g(final r4.c_2 request, final r4.d_2 response) throws JSONException {
        return new q4.b_2(true, ((PayloadBuilder) payloadBuilder).buildBaiduTokenPayload());
    }

}
