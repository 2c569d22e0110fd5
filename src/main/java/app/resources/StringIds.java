/*
 * Re-exports the file picker's size and item-count string resource ids from R.
 */
package app.resources;

import com.jalnevio.se.R;

public class StringIds {
    public static final int filepicker_string_size = R.string.filepicker_string_size;
    public static final int filepicker_string_items = R.string.filepicker_string_items;
}
