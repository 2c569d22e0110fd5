/*
 * Holds two fixed integer ids as static final constants assigned in a static initializer.
 */
package app.res.ids;

public final class AttrIds {
    public static final int attrFirstId;
    public static final int attrSecondId;

    static {
        attrFirstId = 2130772000;
        attrSecondId = 2130772002;
    }
}
