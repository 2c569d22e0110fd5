// Stand-in for Glide's DiskCacheStrategy under its minified name i1.j_2: b is NONE.
package i1;

public final class j_2 {

    public static final j_2 b = new j_2();

    private j_2() {
    }
}
