// Stand-in for the AndServer-like local HTTP server library's HttpRequest (minified r4.c_2; a = getParameter).
package r4;

public interface c_2 {
    Object getAttribute(String name);

    String getPath();

    b_2 getMethod();

    f_2 getBody();

    String a(String name);
}
