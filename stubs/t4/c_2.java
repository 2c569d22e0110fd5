// Stand-in for the AndServer-like local HTTP server library's MultipartRequest (minified t4.c_2); the server parses no multipart bodies.
package t4;

public interface c_2 extends r4.c_2 {
}
