/*
 * Draws a grey full ring, a blue arc over it and the percentage text, all in onDraw from the
 * stored progress; setProgress only stores the value and calls invalidate. Every size comes from
 * the view itself, starting with a stroke that is a tenth of the shorter side.
 */
package com.jalnevio.se.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with a rate (0 to 1) and shows it as a percentage in
 * the middle. The change is drawn at once, animated or not.
 */
public class CircularProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress, boolean animate) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, 200 × 200 px gives a 20 px stroke and a ring from 20 to 180; half of the
        // stroke falls outside the path, so the ring stays 10 px from the edge.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        ring.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.parseColor("#E0E0E0"));
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(Color.parseColor("#1E88E5"));
        // -90 degrees is the top. The sweep is capped at a full circle but the text is not, so 1.5
        // draws a full ring and shows 150%.
        canvas.drawArc(ring, -90, 360 * Math.min(progress, 1f), false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(stroke * 2.5f);
        // The text is 2.5 strokes high, and its baseline sits one stroke below the centre so that
        // the digits sit roughly in the middle.
        canvas.drawText(Math.round(progress * 100) + "%", getWidth() / 2f, getHeight() / 2f + stroke, paint);
    }

    /** A percentage: 25 shows a quarter ring. */
    public void setProgress(int percent) {
        setProgress(percent / 100f, false);
    }
}
