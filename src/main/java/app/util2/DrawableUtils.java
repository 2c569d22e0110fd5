/*
 * Package-private drawable helpers that ToastUtils uses to load resources and to build the toast
 * background. getTintedToastFrame loads the toast frame image and recolors it with the given tint.
 */
package app.util2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.jalnevio.se.R;

final class DrawableUtils {
    static Drawable getDrawable(@NonNull Context context, @DrawableRes int drawable) {
        return context.getDrawable(drawable);
    }

    static void setViewBackground(@NonNull View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    static Drawable getTintedToastFrame(@NonNull Context context, @ColorInt int tintColor) {
        // The cast requires R.mipmap.toast_frame to be a nine-patch image, or it throws
        // ClassCastException.
        final NinePatchDrawable npDrawable = (NinePatchDrawable) getDrawable(context, R.mipmap.toast_frame);
        // SRC_IN keeps the frame's alpha shape and fills it with tintColor, alpha included.
        npDrawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));

        return npDrawable;
    }
}
