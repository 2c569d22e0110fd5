// Stand-in for the AndServer-like local HTTP server library's Addition (minified p4.a_2): extra route options, none of which the app sets.
package p4;

public class a_2 {
}
