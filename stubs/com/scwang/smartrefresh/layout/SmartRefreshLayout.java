// Stand-in for SmartRefreshLayout: a vertical container whose content, pulled down from its top, shows the header and calls the refresh listener until finishRefresh.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {

    private final int pullDistance;
    private View header;
    private OnRefreshListener listener;
    private float downY;
    private boolean refreshing;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 8;
    }

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader refreshHeader) {
        if (header != null) {
            removeView(header);
        }
        header = refreshHeader.getView();
        header.setVisibility(GONE);
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        refreshing = false;
        if (header != null) {
            header.setVisibility(GONE);
        }
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getY() - downY > pullDistance && !contentScrolled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nothing moves during the drag: the header only appears once the finger lifts more than
        // pullDistance below where it went down, while in the real layout the header follows the
        // finger and springs back.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getY() - downY > pullDistance && !refreshing) {
            refreshing = true;
            if (header != null) {
                header.setVisibility(VISIBLE);
            }
            if (listener != null) {
                listener.onRefresh(this);
            }
        }
        return true;
    }

    /** True when the content can still scroll up, so a downward drag scrolls it instead of refreshing. */
    private boolean contentScrolled() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != header && getChildAt(i).canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }

    /** The header always takes its place above the content, pushing it down: the setting's "on" state. */
    @Override
    public RefreshLayout setEnableHeaderTranslationContent(boolean enabled) {
        return this;
    }

    /** Paints the area the header is pulled over in the first colour. */
    @Override
    public RefreshLayout setPrimaryColorsId(int... colorIds) {
        setBackgroundColor(getContext().getColor(colorIds[0]));
        return this;
    }
}
