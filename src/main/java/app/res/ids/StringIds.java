/*
 * Holds three fixed integer ids as static final constants, each assigned once in a static
 * initializer.
 */
package app.res.ids;

public final class StringIds {
    public static final int titleStringId;
    public static final int messageStringId;
    public static final int actionStringId;

    static {
        titleStringId = 2131689842;
        messageStringId = 2131689843;
        actionStringId = 2131689906;
    }
}
