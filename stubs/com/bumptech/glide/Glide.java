// Stand-in for Glide: with(context).load(source).into(view) loads the image it is given.
package com.bumptech.glide;

import android.content.Context;

public final class Glide {

    private Glide() {
    }

    /**
     * The context is ignored in this stub; real Glide ties the returned manager to that context's
     * lifecycle.
     */
    public static RequestManager with(Context context) {
        return new RequestManager();
    }
}
