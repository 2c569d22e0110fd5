// Stand-in for the AndServer local HTTP server library's MessageConverter; the server sets none, so routes answer their views as they are.
package com.yanzhenjie.andserver.framework;

public interface MessageConverter {
}
