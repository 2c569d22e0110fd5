package com.jalnevio.se.util.snake;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The bar made by TopSnackbar.make: getView() is the bar, to style before show().
 */
public class TopSnackbarView {
    /**
     * Taken from the caller's view through getRootView, and cast, so it must be a ViewGroup that
     * accepts FrameLayout params.
     */
    private final ViewGroup root;
    private final TextView bar;
    private final int duration;

    TopSnackbarView(View root, String text, int duration) {
        this.root = (ViewGroup) root;
        this.duration = duration;
        bar = new TextView(root.getContext());
        bar.setText(text);
        bar.setTextColor(Color.WHITE);
        bar.setTextSize(15);
        bar.setPadding(32, 24, 32, 24);
        bar.setBackgroundColor(Color.DKGRAY);
    }

    public View getView() {
        return bar;
    }

    /**
     * Builds a dark grey bar with white 15 sp text in the constructor and adds it to the root only
     * here, so styling done through getView() in between takes effect.
     */
    public void show() {
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (duration != -2) {
            // -1 waits 2000 ms, and every other value, not only 0, waits 3500 ms before the bar
            // removes itself.
            bar.postDelayed(() -> root.removeView(bar), duration == -1 ? 2000 : 3500);
        }
    }
}
