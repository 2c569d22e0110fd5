// Stand-in for Glide's RequestManager: starts a load.
package com.bumptech.glide;

public class RequestManager {

    public RequestBuilder load(Object source) {
        return new RequestBuilder(source);
    }
}
