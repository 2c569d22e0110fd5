/*
 * Builds styled Toasts from the toast_layout view: a frame background, optionally tinted, an
 * optional icon, and centered condensed text. createToast does all the work. The error, info,
 * success and warning variants only choose an icon and a tint, and always use white text with
 * tinting on. Every method returns the Toast without showing it, which @CheckResult flags; callers
 * must call show().
 */
package app.util2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CheckResult;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.jalnevio.se.R;

@SuppressLint("InflateParams")
public class ToastUtils {
    /**
     * Parsed as #RRGGBB or #AARRGGBB. The four tint colors all carry alpha EF (239 of 255), so the
     * tinted frame is slightly translucent.
     */
    @ColorInt private static final int colorWhite = Color.parseColor("#FFFFFF");
    @ColorInt private static final int colorError = Color.parseColor("#EFBC1717");
    @ColorInt private static final int colorInfo = Color.parseColor("#EF3F51B5");
    @ColorInt private static final int colorSuccess = Color.parseColor("#EF388E3C");
    @ColorInt private static final int colorWarning = Color.parseColor("#EFFFA900");

    @CheckResult
    public static Toast createToast(@NonNull Context context, @NonNull String text, Drawable icon, @ColorInt int textColor,
                                    @ColorInt int tintColor, int duration, boolean withIcon, boolean shouldTint) {
        final Toast toast = new Toast(context);

        // Inflated with a null parent, which is why the class suppresses the InflateParams lint
        // warning. As a result, the layout_ attributes on the root of toast_layout are not
        // applied.
        final View layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        final ImageView toastIcon = layout.findViewById(R.id.toast_icon);
        final TextView toastTextView = layout.findViewById(R.id.toast_text);

        final Drawable drawableFrame;

        // When shouldTint is false the frame is used as loaded and tintColor is ignored.
        if (shouldTint)
            drawableFrame = DrawableUtils.getTintedToastFrame(context, tintColor);
        else
            drawableFrame = DrawableUtils.getDrawable(context, R.mipmap.toast_frame);

        DrawableUtils.setViewBackground(layout, drawableFrame);

        if (withIcon) {
            // When withIcon is true the icon must not be null. When withIcon is false the icon
            // view is hidden and the icon argument is ignored.
            if (icon == null)
                throw new IllegalArgumentException("Avoid passing 'icon' as null if 'withIcon' is set to true");
            // The icon is set as the ImageView's background, not its image, so it stretches to the
            // view's bounds.
            DrawableUtils.setViewBackground(toastIcon, icon);
        } else
            toastIcon.setVisibility(View.GONE);

        toastTextView.setTextColor(textColor);
        toastTextView.setText(text);
        toastTextView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        // Centered on screen with no x or y offset.
        toast.setGravity(Gravity.CENTER, 0, 0);

        toast.setView(layout);

        toast.setDuration(duration);

        return toast;
    }

    @CheckResult
    public static Toast createErrorToast(@NonNull Context context, @NonNull String text, int duration, boolean withIcon) {
        // The icon drawable is loaded even when withIcon is false, and is then unused.
        return createToast(context, text, DrawableUtils.getDrawable(context, R.mipmap.ic_clear_white_48dp), colorWhite,
                colorError, duration, withIcon, true);
    }

    @CheckResult
    public static Toast createInfoToastDefault(@NonNull Context context, @NonNull String text, int duration) {
        // Same as createInfoToast with the icon shown.
        return createInfoToast(context, text, duration, true );
    }

    @CheckResult
    public static Toast createInfoToast(@NonNull Context context, @NonNull String text, int duration, boolean withIcon) {
        return createToast(context, text, DrawableUtils.getDrawable(context, R.mipmap.ic_info_outline_white_48dp), colorWhite,
                colorInfo, duration, withIcon, true);
    }

    @CheckResult
    public static Toast createSuccessToast(@NonNull Context context, @NonNull String text, int duration, boolean withIcon) {
        return createToast(context, text, DrawableUtils.getDrawable(context, R.mipmap.ic_check_white_48dp), colorWhite,
                colorSuccess, duration, withIcon, true);
    }


    @CheckResult
    public static Toast createWarningToast(@NonNull Context context, @NonNull String text, int duration, boolean withIcon) {
        return createToast(context, text, DrawableUtils.getDrawable(context, R.mipmap.ic_error_outline_white_48dp), colorWhite,
                colorWarning, duration, withIcon, true);
    }
}
