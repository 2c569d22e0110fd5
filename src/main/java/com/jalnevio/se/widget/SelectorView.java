/*
 * Builds one TextView row per item inside a vertical LinearLayout, padding the list with offset
 * empty strings at each end so that the first and last real items can reach the middle row. The
 * view is exactly 2 × offset + 1 rows high, so scrolling down n rows puts row n + offset in the
 * middle. A click on a real row, setSeletion and the end of a drag all set selectedIndex, scroll
 * to it and repaint the row colours; clicks and drags also tell the move listener. setOffset,
 * setTextSize and the colours must be set before setItems, because the rows are built and coloured
 * there.
 */
package com.jalnevio.se.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel of text items: offset blank rows above and below, the middle row is the selection.
 * Indexes reported to the listeners count the blank rows above (first item = offset).
 */
public class SelectorView extends ScrollView {
    public interface OnMoveViewListener {
        void onMove(int index, String item);
    }

    public interface OnClickViewListener {
        void onClick(int index, String item);
    }

    private final LinearLayout rows;
    private final List<String> items = new ArrayList<>();
    private int offset = 1;
    /**
     * Row index in items, blank rows included; the default of 1 matches the default offset of 1,
     * which is the first real item.
     */
    private int selectedIndex = 1;
    private int textSize = 16;
    private int textcolorSelection;
    private int textcolorUnchecked;
    private int gradualColor;
    private boolean fining = true;
    private OnMoveViewListener moveListener;
    private OnClickViewListener clickListener;

    public SelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setSeletion(int position) {
        selectedIndex = position + offset;
        // position counts real items from 0, so position 2 with offset 1 scrolls two rows down and
        // selects row 3; the scroll is posted to run later on the UI thread.
        post(() -> scrollTo(0, position * rowHeight()));
        paintRows();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextcolor_selection(int color) {
        textcolorSelection = color;
    }

    public void setTextcolor_unchecked(int color) {
        textcolorUnchecked = color;
    }

    public void setGradual_color(int color) {
        gradualColor = color;
    }

    public void setFining(boolean fining) {
        this.fining = fining;
    }

    public void setOnMoveViewListener(OnMoveViewListener listener) {
        moveListener = listener;
    }

    public void setOnClickViewListener(OnClickViewListener listener) {
        clickListener = listener;
    }

    public void setItems(List<String> list) {
        items.clear();
        rows.removeAllViews();
        for (int i = 0; i < offset; i++) {
            items.add("");
        }
        items.addAll(list);
        for (int i = 0; i < offset; i++) {
            items.add("");
        }
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView row = new TextView(getContext());
            row.setGravity(Gravity.CENTER);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            row.setText(items.get(i));
            row.setOnClickListener(v -> {
                // Blank padding rows ignore clicks.
                if (index >= offset && index < items.size() - offset) {
                    select(index);
                    if (clickListener != null) {
                        clickListener.onClick(index, items.get(index));
                    }
                }
            });
            rows.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight()));
        }
        paintRows();
    }

    private int rowHeight() {
        // A row is 2.5 times the text size in sp: 16 sp gives 40 sp, converted to pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize * 2.5f, getResources().getDisplayMetrics());
    }

    private void select(int index) {
        selectedIndex = index;
        // Scrolling down index - offset rows puts row index in the middle.
        smoothScrollTo(0, (index - offset) * rowHeight());
        paintRows();
        if (moveListener != null) {
            moveListener.onMove(index, items.get(index));
        }
    }

    private void paintRows() {
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((TextView) rows.getChildAt(i)).setTextColor(i == selectedIndex ? textcolorSelection : textcolorUnchecked);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to the visible rows whatever the layout asks for: offset 1 gives 3
        // rows and offset 2 gives 5.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(rowHeight() * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    /** A finished drag settles on the nearest row. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !items.isEmpty()) {
            // For example, with offset 1, 40 px rows and scrollY 95, 95 / 40 = 2.375 rounds to 2,
            // plus 1 gives row 3. The clamp keeps the result on a real item, so a drag past either
            // end settles on the first or last one.
            int index = Math.round(getScrollY() / (float) rowHeight()) + offset;
            select(Math.min(Math.max(index, offset), items.size() - offset - 1));
        }
        return handled;
    }

    /** Lines above and below the middle row. */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (fining) {
            Paint paint = new Paint();
            paint.setColor(gradualColor);
            paint.setStrokeWidth(2);
            // getScrollY is added because the canvas moves with the content, which keeps the lines
            // fixed around the middle row on screen.
            int top = getScrollY() + offset * rowHeight();
            canvas.drawLine(0, top, getWidth(), top, paint);
            canvas.drawLine(0, top + rowHeight(), getWidth(), top + rowHeight(), paint);
        }
    }
}
