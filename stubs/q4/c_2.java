// Stand-in for the AndServer-like local HTTP server library's View (minified q4.c_2): what a route answers.
package q4;

public interface c_2 {
    Object output();
}
