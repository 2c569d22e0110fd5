/*
 * Wraps Android's Base64 so callers get one-line text from any byte array.
 */
package codec;

import android.util.Base64;

public class Base64Codec {
    /**
     * Base64 text of the bytes, without line breaks.
     */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
