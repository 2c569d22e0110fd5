package com.jalnevio.se.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A rate shown as a progress out of 100; the layout gives it a determinate style.
 */
public class CircularProgressView extends ProgressBar {
    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, android.R.style.Widget_Material_ProgressBar_Horizontal);
    }

    /** rate is a fraction: 0.25 shows 25. */
    public void setProgress(float rate, boolean animate) {
        setProgress(Math.round(rate * 100), animate);
    }
}
