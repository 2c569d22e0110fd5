/*
 * Turns a list of items into TextView labels and places them left to right, starting a new row
 * when the next label would pass the inner width. setLabels rebuilds the children and keeps each
 * item in labelData at the same index as its label, so selection is read by child index. Selection
 * lives on the label views: a tap toggles it, setSelects sets it, and getSelectLabelDatas collects
 * the items of the selected children.
 */
package com.jalnevio.se.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnevio.se.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Labels laid out in rows that wrap. A tap selects or unselects a label and is passed to the
 * click listener.
 */
public class LabelsView extends ViewGroup {

    /**
     * Supplies the text of each label from its item; the label itself is passed too, so it can be
     * styled here.
     */
    public interface LabelTextProvider<T> {
        CharSequence getLabelText(TextView label, int position, T data);
    }

    public interface OnLabelClickListener {
        void onLabelClick(TextView label, Object data, int position);
    }

    private final List<Object> labelData = new ArrayList<>();
    /**
     * When null, a tap only toggles the selection.
     */
    private OnLabelClickListener clickListener;

    public LabelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLabels(List<String> labels) {
        // Each string is its own label text.
        setLabels(labels, (label, position, data) -> data);
    }

    public <T> void setLabels(List<T> labels, LabelTextProvider<T> provider) {
        // Old labels and their data are dropped first, so earlier selections are lost.
        removeAllViews();
        labelData.clear();
        // 6 dp in pixels, giving each label 12 dp of padding left and right and 6 dp at the top
        // and bottom.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < labels.size(); i++) {
            final TextView label = new TextView(getContext());
            final int position = i;
            label.setPadding(2 * pad, pad, 2 * pad, pad);
            label.setBackgroundResource(R.drawable.bg_label);
            label.setTextColor(Color.DKGRAY);
            label.setText(provider.getLabelText(label, i, labels.get(i)));
            label.setOnClickListener(v -> {
                // The state is flipped before the listener runs, so the listener sees the new
                // state.
                label.setSelected(!label.isSelected());
                if (clickListener != null) {
                    clickListener.onLabelClick(label, labelData.get(position), position);
                }
            });
            labelData.add(labels.get(i));
            addView(label);
        }
    }

    public void setSelects(List<Integer> positions) {
        for (int i = 0; i < getChildCount(); i++) {
            // Positions not in the list are unselected; contains(i) boxes i, so it compares
            // Integer values and not list indexes.
            getChildAt(i).setSelected(positions.contains(i));
        }
    }

    /**
     * The cast to T is unchecked, so asking for a type other than the items' type fails only when
     * an element is used.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getSelectLabelDatas() {
        List<T> selected = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).isSelected()) {
                selected.add((T) labelData.get(i));
            }
        }
        return selected;
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int gap = (int) (8 * getResources().getDisplayMetrics().density);
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // A label wraps only when it is not first in its row, so a label wider than the row
            // still gets a row to itself. For example, with an inner width of 300 px and density 2
            // (a 16 px gap), labels 100 px wide start at x 0, 116 and 232; the third needs 232 +
            // 100 > 300, so it moves to a new row at y = row height + 16.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The height is the last row's top plus its height plus padding; the width is always the
        // full width given.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), y + rowHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int gap = (int) (8 * getResources().getDisplayMetrics().density);
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Uses the same wrap rule as onMeasure, so labels land where their rows were counted;
            // only the width comes from the laid-out bounds instead of the measure spec.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + child.getMeasuredWidth(),
                    getPaddingTop() + y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
