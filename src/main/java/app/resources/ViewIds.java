/*
 * Re-exports from R the view ids a file picker list row looks up, so row code needs no import of
 * R.
 */
package app.resources;

import com.jalnevio.se.R;

/**
 * Views of a file picker row.
 */
public class ViewIds {
    public static final int fileImage = R.id.fileImage;
    public static final int fileName = R.id.fileName;
    public static final int name = R.id.name;
    public static final int fileNum = R.id.fileNum;
    public static final int fileChecked = R.id.fileChecked;
}
