/*
 * Turns text into single-line Base64 of its UTF-8 bytes; decoding the result as UTF-8 gives back
 * the same text.
 */
package app.util2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class TextConverter {
    /**
     * Base64 form of the text's UTF-8 bytes, without line breaks.
     */
    public static String convert(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
