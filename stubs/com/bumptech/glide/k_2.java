// Stand-in for Glide's RequestManager under a minified name: s(source) is load(source).
package com.bumptech.glide;

public class k_2 {

    public j_2 s(String source) {
        return new j_2(source);
    }
}
