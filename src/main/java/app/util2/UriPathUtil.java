/*
 * Turns a Uri into a filesystem path string. For content Uris the ContentResolver is queried: the
 * DATA column is used when the provider exposes it, and otherwise the content is copied into the
 * app's external cache under its display name and the copy's path is returned. File and other
 * schemes return the Uri's path as an absolute path.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriPathUtil {

    /**
     * Returns null for a null stream; otherwise it overwrites any cached file with the same name,
     * copies the stream in 8 KB chunks and returns the new file. The caller still owns and closes
     * inputStream.
     */
    private static File saveStreamToCache(Context context, InputStream inputStream, String fileName) throws IOException {
        File resultFile = null;
        if (inputStream != null) {
            final int DefaultBufferSize = 1024 * 8;
            byte[] buffer = new byte[DefaultBufferSize];
            // keep only the last path segment so the file stays inside the cache directory
            resultFile = new File(context.getExternalCacheDir(), new File(fileName).getName());
            if (resultFile.exists()) {
                resultFile.delete();
            }
            OutputStream output = new FileOutputStream(resultFile);
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            try {
                output.close();
            } catch (IOException e) {
                /*ignore*/
            }
        }
        return resultFile;
    }

    /**
     * A null uri gives null, but any exception gives "". For example, a Uri with no scheme makes
     * the switch on a null String throw NullPointerException, which is caught here.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            switch (uri.getScheme()) {
                case ContentResolver.SCHEME_CONTENT:
                    return getContentPath(context, uri);
                case ContentResolver.SCHEME_FILE:
                    return new File(uri.getPath()).getAbsolutePath();
                default:
                    return new File(uri.getPath()).getAbsolutePath();
            }

        } catch (Exception e) {
            return "";
        }

    }

    private static String getContentPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String result = null;
        String[] projection = new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            // Only the first row is read; no row, or a null cursor, leaves the result null.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (columnIndex > -1) {
                    // This may itself be null if the provider stores no path for the row.
                    result = cursor.getString(columnIndex);
                } else { //没有 _data 列时复制到缓存
                    String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    result = copyUriToCache(context, uri, fileName);//返回的是缓存下来的文件地址
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns null when the Uri has no authority or when opening or copying fails; the input
     * stream is closed in finally either way.
     */
    private static String copyUriToCache(Context context, Uri uri, String fileName) {
        String result = null;
        if (uri.getAuthority() != null) {
            InputStream inputStream = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                inputStream = resolver.openInputStream(uri);
                File resultFile = saveStreamToCache(context, inputStream, fileName);
                result = resultFile.getPath();
            } catch (Exception e) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        /*ignore*/
                    }
                }
            }
        }
        return result;
    }
}
