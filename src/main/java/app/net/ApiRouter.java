package app.net;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ApiRouter extends o4.b_2 {

    private PayloadBuilder payloadBuilder;
    private Map<p4.b_2, o4.f_2> handlers;

    /**
     * Initializes a new instance of this class.
     */
    public ApiRouter() {
        super();
        payloadBuilder = new PayloadBuilder();
        handlers = new LinkedHashMap<p4.b_2, o4.f_2>();

        //// root
        {
            p4.b_2 conditions = new p4.b_2();
            {
                final p4.f_2 paths = new p4.f_2();
                paths.a("/");
                conditions.h(paths);

                final p4.c_2 methods = new p4.c_2();
                methods.a("GET");
                conditions.g(methods);

                final p4.a_2 options = new p4.a_2();
                handlers.put(conditions, new RootHandler(payloadBuilder, conditions, options, null));
            }
        }

        //// heart
        {
            p4.b_2 conditions = new p4.b_2();
            {
                final p4.f_2 paths = new p4.f_2();
                paths.a("/heart/");
                paths.a("/heart");
                conditions.h(paths);

                final p4.c_2 methods = new p4.c_2();
                methods.a("GET");
                conditions.g(methods);

                final p4.a_2 options = new p4.a_2();
                handlers.put(conditions, new HeartHandler(payloadBuilder, conditions, options, null));
            }
        }


        //// get_call
        {
            p4.b_2 conditions = new p4.b_2();
            {
                final p4.f_2 paths = new p4.f_2();
                paths.a("/get_call/");
                paths.a("/get_call");
                conditions.h(paths);

                final p4.c_2 methods = new p4.c_2();
                methods.a("GET");
                conditions.g(methods);

                final p4.a_2 options = new p4.a_2();
                handlers.put(conditions, new GetCallHandler(payloadBuilder, conditions, options, null));
            }
        }

        //// user item
        {
            p4.b_2 conditions = new p4.b_2();
            {
                final p4.f_2 paths = new p4.f_2();
                paths.a("/user/item");
                paths.a("/user/item/");
                conditions.h(paths);

                final p4.c_2 methods = new p4.c_2();
                methods.a("GET");
                conditions.g(methods);

                final p4.a_2 options = new p4.a_2();
                handlers.put(conditions, new UserItemHandler(payloadBuilder, conditions, options, null));
            }
        }


        //// user detail
        {
            p4.b_2 conditions = new p4.b_2();
            {
                final p4.f_2 paths = new p4.f_2();
                paths.a("/user/{userId}");
                paths.a("/user/{userId}/");
                conditions.h(paths);

                final p4.c_2 methods = new p4.c_2();
                methods.a("GET");
                conditions.g(methods);
                final p4.a_2 options = new p4.a_2();

                handlers.put(conditions, new UserDetailHandler(payloadBuilder, conditions, options, null));
            }
        }

        //// token
        {
            p4.b_2 conditions = new p4.b_2();
            {
                final p4.f_2 paths = new p4.f_2();
                paths.a("/token");
                paths.a("/token/");
                conditions.h(paths);

                final p4.c_2 methods = new p4.c_2();
                methods.a("POST");
                conditions.g(methods);


                final p4.a_2 options = new p4.a_2();

                handlers.put(conditions, new TokenHandler(payloadBuilder, conditions, options, null));
            }
        }

        //// start call
        {
            p4.b_2 conditions = new p4.b_2();
            {
                final p4.f_2 paths = new p4.f_2();
                paths.a("/start_call/");
                paths.a("/start_call");
                conditions.h(paths);

                final p4.c_2 methods = new p4.c_2();
                methods.a("POST");
                conditions.g(methods);


                final p4.a_2 options = new p4.a_2();

                handlers.put(conditions, new StartCallHandler(payloadBuilder, conditions, options, null));
            }
        }

        //// login
        {
            p4.b_2 conditions = new p4.b_2();
            {
                final p4.f_2 paths = new p4.f_2();
                paths.a("/user/login");
                paths.a("/user/login/");
                conditions.h(paths);

                final p4.c_2 methods = new p4.c_2();
                methods.a("POST");
                conditions.g(methods);


                final p4.a_2 options = new p4.a_2();

                handlers.put(conditions, new LoginHandler(payloadBuilder, conditions, options, null));
            }
        }
    }

    @Override
    protected Map<p4.b_2, o4.f_2> g() {
        return handlers;
    }

}
