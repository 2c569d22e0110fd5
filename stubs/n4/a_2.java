// Stand-in for the AndServer-like local HTTP server library's CrossOrigin (minified n4.a_2): cross-origin options of a route; the app passes none.
package n4;

public class a_2 {
}
