/*
 * Makes bitmaps from views and draws one bitmap over another. Both methods return new mutable
 * ARGB_8888 bitmaps and leave their inputs unchanged.
 */
package app.util2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BitmapUtil {
    /**
     * Draws the view, at its laid-out size, into a new bitmap.
     */
    public static Bitmap fromView(View view) {
        // A view not laid out yet has width or height 0, which createBitmap rejects, so each side
        // is at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A copy of src with overlay drawn on it, its top left corner at (left, top).
     */
    public static Bitmap drawOverlay(Bitmap src, Bitmap overlay, int left, int top) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(overlay, left, top, null);
        return result;
    }
}
