// Stand-in for the AndServer local HTTP server library's Addition: extra route options, none of which the app sets.
package com.yanzhenjie.andserver.framework.mapping;

public class Addition {
}
