/*
 * Reports whether a character sequence is null or has zero length.
 */
package app.util3;

public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

}
