/*
 * Passes both constructors straight to LinearLayoutManager and overrides nothing, so it lays out,
 * scrolls and measures just as LinearLayoutManager does.
 */
package com.jalnevio.se.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager for lists whose height follows their rows.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
