/*
 * Adds nothing to ImageView beyond the constructor used when it is inflated from XML, so it
 * behaves as a plain image view.
 */
package com.jalnevio.se.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round floating button of the sound player.
 */
public class DragFloatBtn extends ImageView {
    public DragFloatBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
