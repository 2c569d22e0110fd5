// Stand-in for Glide's RequestBuilder under its minified name j_2: X is skipMemoryCache, e is diskCacheStrategy (both moot here, nothing is cached), o0 is into.
package com.bumptech.glide;

import android.widget.ImageView;

public class j_2 extends RequestBuilder {

    j_2(String source) {
        super(source);
    }

    public j_2 X(boolean skipMemoryCache) {
        return this;
    }

    public j_2 e(i1.j_2 strategy) {
        return this;
    }

    public void o0(ImageView view) {
        into(view);
    }
}
