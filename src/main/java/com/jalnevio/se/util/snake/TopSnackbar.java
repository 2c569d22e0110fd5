/*
 * make() hands the bar the window's top-level view rather than the view it was given, so the bar
 * always sits at the top of the whole screen.
 */
package com.jalnevio.se.util.snake;

import android.view.View;

/**
 * A message bar that slides in at the top of a screen. make() takes any view of the screen; the
 * duration is 0 for long (3.5 s), -1 for short (2 s) and -2 for until dismissed.
 */
public class TopSnackbar {

    public static TopSnackbarView make(View view, String text, int duration) {
        return new TopSnackbarView(view.getRootView(), text, duration);
    }
}
