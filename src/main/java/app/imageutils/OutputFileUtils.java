/*
 * Chooses the output uri. No uri means the cache folder, and a file uri means its folder, or its
 * parent when it names a file. Any other scheme is returned unchanged and fileName goes unused.
 * The folder is made when missing, and fileName replaces the name in a given file uri: a file uri
 * for /x/out.jpg gives /x/ plus fileName.
 */
package app.imageutils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import model.PickError;

/**
 * Where a compressed image is written: into the app's cache folder, or next to (or into) the
 * file or folder the options name.
 */
public class OutputFileUtils {
    public static Uri createOutputUri(Context context, Uri outputUri, String fileName) throws PickError {
        File folder;
        if (outputUri == null) {
            folder = context.getCacheDir();
        } else if ("file".equals(outputUri.getScheme())) {
            File given = new File(outputUri.getPath());
            folder = given.isDirectory() ? given : given.getParentFile();
        } else {
            return outputUri;
        }
        // A path with no parent gives a null folder and fails here, the same as a folder that
        // can't be made.
        if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) {
            throw new PickError("cannot create the output folder");
        }
        return Uri.fromFile(new File(folder, fileName));
    }
}
