/*
 * Holds one shared US-ASCII constant for code that needs a fixed fallback charset.
 */
package charset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Charsets {
    /**
     * The charset a connection falls back to when only coding-error actions are set.
     */
    public static final Charset DEFAULT = StandardCharsets.US_ASCII;
}
