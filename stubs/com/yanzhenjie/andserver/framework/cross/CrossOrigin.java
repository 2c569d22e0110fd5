// Stand-in for the AndServer local HTTP server library's CrossOrigin: cross-origin options of a route; the app passes none.
package com.yanzhenjie.andserver.framework.cross;

public class CrossOrigin {
}
