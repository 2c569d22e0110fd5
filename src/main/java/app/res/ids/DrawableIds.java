/*
 * Holds one fixed integer id as a static final constant assigned in a static initializer.
 */
package app.res.ids;

public final class DrawableIds {
    public static final int drawableId;

    static {
        drawableId = 2131230924;
    }
}
