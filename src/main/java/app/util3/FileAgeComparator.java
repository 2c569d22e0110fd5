/*
 * Orders files by last-modified time, newest first; Long.compare avoids subtraction overflow.
 */
package app.util3;

import java.io.File;
import java.util.Comparator;

public class FileAgeComparator implements Comparator<File> {

    @Override
    public int compare(File arg0, File arg1) {
        // Newest file first
        return Long.compare(arg1.lastModified(), arg0.lastModified());
    }

}
