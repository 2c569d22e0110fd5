/*
 * Wraps every click listener so that a tap first starts the countdown and then runs the caller's
 * listener. start() keeps the current text, disables the view and ticks once a second. When the
 * time runs out, onFinish calls reset(), which restores the kept text and enables the view again.
 */
package com.jalnevio.se.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The "get code" button: a tap starts a 60 second countdown, during which it shows the seconds
 * left and takes no taps; reset() ends it early.
 */
public class CountdownView extends TextView {
    private static final int SECONDS = 60;
    private CharSequence label;
    private CountDownTimer timer;

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // Only listeners set through this method start the countdown; the view is disabled while
        // counting, so a tap cannot start a second timer.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
                listener.onClick(v);
            }
        });
    }

    private void start() {
        label = getText();
        setEnabled(false);
        timer = new CountDownTimer(SECONDS * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, cut down by integer division: 4500 ms shows 4秒.
                setText((millisUntilFinished / 1000) + "秒");
            }

            @Override
            public void onFinish() {
                reset();
            }
        }.start();
    }

    public void reset() {
        // With no running timer, the text is left as it is and the view is only enabled.
        if (timer != null) {
            timer.cancel();
            timer = null;
            setText(label);
        }
        setEnabled(true);
    }
}
