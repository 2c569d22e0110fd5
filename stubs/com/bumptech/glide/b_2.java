// Stand-in for Glide under its minified name b_2 (Glide): u(context) is with(context).
package com.bumptech.glide;

import android.content.Context;

public final class b_2 {

    private b_2() {
    }

    public static k_2 u(Context context) {
        return new k_2();
    }
}
