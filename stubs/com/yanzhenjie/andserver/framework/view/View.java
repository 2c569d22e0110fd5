// Stand-in for the AndServer local HTTP server library's View: what a route answers.
package com.yanzhenjie.andserver.framework.view;

public interface View {
    Object output();
}
