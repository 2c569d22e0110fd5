/*
 * Re-exports the file picker list row layout id from the app's R class.
 */
package app.resources;

import com.jalnevio.se.R;

public class LayoutIds {
    public static final int filepicker_filepicker_list_item = R.layout.filepicker_filepicker_list_item;
}
