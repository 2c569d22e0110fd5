// Stand-in for the AndServer-like local HTTP server library's RequestHandler (minified o4.f_2): what answers one route.
package o4;

public interface f_2 {
    q4.c_2 handle(r4.c_2 request, r4.d_2 response) throws Throwable;
}
