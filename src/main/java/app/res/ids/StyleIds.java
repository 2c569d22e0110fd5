/*
 * Holds one fixed integer id as a static final constant assigned in a static initializer.
 */
package app.res.ids;

public final class StyleIds {
    public static final int styleId;

    static {
        styleId = 2131951616;
    }
}
