/*
 * Builds the route table for the embedded HTTP server. The constructor pairs each path and method
 * condition with a handler, and the framework reads that table back through getMappingMap. Every
 * handler is given the same PayloadBuilder, which is also passed to the handler base class, so all
 * routes share one builder. Most routes list the path both with and without a trailing slash so
 * that either form matches, while the root route lists only "/". The root, heart, get_call and
 * user routes accept GET; token, start_call and user/login accept POST.
 */
package app.net;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ApiRouter extends MappingAdapter {

    /**
     * The one builder handed to every handler the constructor creates.
     */
    private PayloadBuilder payloadBuilder;
    /**
     * LinkedHashMap keeps the entries in registration order, so iterating the map follows the
     * order of the blocks below.
     */
    private Map<Mapping, RequestHandler> handlers;

    /**
     * Initializes a new instance of this class.
     */
    public ApiRouter() {
        super();
        payloadBuilder = new PayloadBuilder();
        handlers = new LinkedHashMap<Mapping, RequestHandler>();

        //// root
        {
            // Each block builds a fresh Mapping and uses that same object as the map key and as
            // the handler's conditions, so the key and the handler always describe the same route.
            Mapping conditions = new Mapping();
            {
                final Path paths = new Path();
                paths.addRule("/");
                conditions.setPath(paths);

                final Method methods = new Method();
                methods.addRule("GET");
                conditions.setMethod(methods);

                // An empty Addition adds no extra matching options, and the trailing null gives
                // the handler no CrossOrigin settings.
                final Addition options = new Addition();
                handlers.put(conditions, new RootHandler(payloadBuilder, conditions, options, null));
            }
        }

        //// heart
        {
            Mapping conditions = new Mapping();
            {
                final Path paths = new Path();
                // Both slash forms are listed so that /heart and /heart/ reach the same handler.
                paths.addRule("/heart/");
                paths.addRule("/heart");
                conditions.setPath(paths);

                final Method methods = new Method();
                methods.addRule("GET");
                conditions.setMethod(methods);

                final Addition options = new Addition();
                handlers.put(conditions, new HeartHandler(payloadBuilder, conditions, options, null));
            }
        }


        //// get_call
        {
            Mapping conditions = new Mapping();
            {
                final Path paths = new Path();
                paths.addRule("/get_call/");
                paths.addRule("/get_call");
                conditions.setPath(paths);

                final Method methods = new Method();
                methods.addRule("GET");
                conditions.setMethod(methods);

                final Addition options = new Addition();
                handlers.put(conditions, new GetCallHandler(payloadBuilder, conditions, options, null));
            }
        }

        //// user item
        {
            Mapping conditions = new Mapping();
            {
                final Path paths = new Path();
                paths.addRule("/user/item");
                paths.addRule("/user/item/");
                conditions.setPath(paths);

                final Method methods = new Method();
                methods.addRule("GET");
                conditions.setMethod(methods);

                final Addition options = new Addition();
                handlers.put(conditions, new UserItemHandler(payloadBuilder, conditions, options, null));
            }
        }


        //// user detail
        {
            Mapping conditions = new Mapping();
            {
                final Path paths = new Path();
                // {userId} is a path variable that UserDetailHandler looks up by this exact name.
                // If it is renamed here but not there, every request is rejected as missing its
                // path value.
                paths.addRule("/user/{userId}");
                paths.addRule("/user/{userId}/");
                conditions.setPath(paths);

                final Method methods = new Method();
                methods.addRule("GET");
                conditions.setMethod(methods);
                final Addition options = new Addition();

                handlers.put(conditions, new UserDetailHandler(payloadBuilder, conditions, options, null));
            }
        }

        //// token
        {
            Mapping conditions = new Mapping();
            {
                final Path paths = new Path();
                paths.addRule("/token");
                paths.addRule("/token/");
                conditions.setPath(paths);

                final Method methods = new Method();
                // Only POST is listed, so a GET to /token does not match this entry.
                methods.addRule("POST");
                conditions.setMethod(methods);


                final Addition options = new Addition();

                handlers.put(conditions, new TokenHandler(payloadBuilder, conditions, options, null));
            }
        }

        //// start call
        {
            Mapping conditions = new Mapping();
            {
                final Path paths = new Path();
                paths.addRule("/start_call/");
                paths.addRule("/start_call");
                conditions.setPath(paths);

                final Method methods = new Method();
                methods.addRule("POST");
                conditions.setMethod(methods);


                final Addition options = new Addition();

                handlers.put(conditions, new StartCallHandler(payloadBuilder, conditions, options, null));
            }
        }

        //// login
        {
            Mapping conditions = new Mapping();
            {
                final Path paths = new Path();
                paths.addRule("/user/login");
                paths.addRule("/user/login/");
                conditions.setPath(paths);

                final Method methods = new Method();
                // LoginHandler reads a request body, and POST is a method that allows one.
                methods.addRule("POST");
                conditions.setMethod(methods);


                final Addition options = new Addition();

                handlers.put(conditions, new LoginHandler(payloadBuilder, conditions, options, null));
            }
        }
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // Hands the framework the map built in the constructor itself, so any entry added there is
        // visible without further registration.
        return handlers;
    }

}
