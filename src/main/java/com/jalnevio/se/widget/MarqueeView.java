/*
 * Moves its first child sideways by changing its translation from run(), which posts itself again
 * every 30 ms. start() drops any pending run before posting, so calling it again does not add a
 * second loop that would double the speed. setParentView must be called before start(), because
 * the wrap-around uses the parent's width.
 */
package com.jalnevio.se.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Scrolls its first child across the width of the parent view, again and again: speed pixels per
 * step, direction 1 from right to left (any other value the other way), with margin pixels of
 * space before the text comes round again.
 */
public class MarqueeView extends FrameLayout implements Runnable {
    private View parentView;
    private int speed = 1;
    private int direction = 1;
    private int margin;
    /**
     * The current translation in pixels; it starts at 0, so the first pass begins from the child's
     * own place.
     */
    private float offset;

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public void setScrollSpeed(int speed) {
        this.speed = speed;
    }

    public void setScrollDirection(int direction) {
        this.direction = direction;
    }

    public void setViewMargin(int margin) {
        this.margin = margin;
    }

    public void start() {
        removeCallbacks(this);
        post(this);
    }

    @Override
    public void run() {
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            int span = content.getWidth() + margin;
            offset += direction == 1 ? -speed : speed;
            // For example, with a 200 px child, a 20 px margin and a 300 px parent, the span is
            // 220; moving left, once the offset passes -220 it jumps to 300, just off the right
            // edge.
            if (offset < -span) {
                offset = parentView.getWidth();
            } else if (offset > parentView.getWidth()) {
                offset = -span;
            }
            content.setTranslationX(offset);
        }
        // Reposted whether or not there is a child, so the loop keeps running once started.
        postDelayed(this, 30);
    }
}
