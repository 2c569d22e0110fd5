/*
 * Static helpers for a picked image. computeSampleSize picks a decode scale from the image bounds,
 * getRotationDegree reads the EXIF orientation, and rotateBitmap turns a decoded bitmap upright. A
 * caller needs one stream for the bounds and a second for the real decode, since reading the
 * bounds consumes the first.
 */
package app.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sizing, EXIF rotation and naming of picked images.
 */
public class ImageUtils {
    private static final int MAX_SIDE = 2048;

    /**
     * Reads the image bounds from the stream and returns the power-of-two sample size that brings
     * the longer side to at most 2048 pixels.
     */
    public static int computeSampleSize(InputStream in) {
        // Only the size is decoded, no pixels, so this is cheap even for a large image; the stream
        // is left past what was read.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, opts);
        int side = Math.max(opts.outWidth, opts.outHeight);
        int sampleSize = 1;
        // Doubling keeps the size a power of two. For example, a 5000-pixel side gives 1 (5000),
        // then 2 (2500), then 4 (1250 ≤ 2048), so 4 is returned. When the bounds can't be read,
        // width and height stay -1 and the result is 1.
        while (side / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static boolean needsRotation(Context context, Uri uri) {
        return getRotationDegree(context, uri) != 0;
    }

    /**
     * The clockwise rotation recorded in the image's EXIF orientation; 0 when there is none or it
     * cannot be read.
     */
    public static int getRotationDegree(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Mirrored and transposed orientations fall to the default and count as 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Returns a rotated copy and recycles the original.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the same bitmap when nothing changes, such as for degree 0;
        // recycling it then would ruin the returned bitmap.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    public static String getFileName(Uri uri) {
        // Gives null for a uri with no path segments.
        return uri.getLastPathSegment();
    }
}
