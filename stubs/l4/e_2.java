// Stand-in for the AndServer-like local HTTP server library's MessageConverter (minified l4.e_2); the server sets none, so routes answer their views as they are.
package l4;

public interface e_2 {
}
