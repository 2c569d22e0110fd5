// Stand-in for Glide's DiskCacheStrategy: only NONE, which RequestBuilder.diskCacheStrategy takes and ignores.
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {

    public static final DiskCacheStrategy NONE = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}
