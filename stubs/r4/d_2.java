// Stand-in for the AndServer-like local HTTP server library's HttpResponse (minified r4.d_2); routes answer through their view, never through it.
package r4;

public interface d_2 {
}
