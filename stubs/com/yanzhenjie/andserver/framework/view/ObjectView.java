// Stand-in for the AndServer local HTTP server library's ObjectView: a route's answer object, sent as its text.
package com.yanzhenjie.andserver.framework.view;

public class ObjectView implements View {

    private final Object output;

    /**
     * isRest is dropped here, while the library's view keeps it.
     */
    public ObjectView(boolean isRest, Object output) {
        this.output = output;
    }

    @Override
    public Object output() {
        return output;
    }
}
