/*
 * Shows or hides a separate "empty" view according to whether the attached adapter has any items.
 * One shared data observer is moved from the old adapter to the new one in setAdapter, and its
 * onChanged callback, like setmEmptyView, calls updateEmptyView to refresh the visibility.
 */
package com.jalnevio.filepicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView
{

    private View emptyView;

    RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyView();
        }
    };


    /**
     * Does nothing until both the empty view and an adapter are set; then a count of 0 makes the
     * empty view VISIBLE and any count of 1 or more makes it GONE.
     */
    private void updateEmptyView()
    {
        if (emptyView != null && getAdapter() != null)
        {
            emptyView.setVisibility(getAdapter().getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter is unregistered first so the shared observer is not left listening to an
        // adapter this view no longer shows.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null)
        {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }

        super.setAdapter(adapter);

        if (adapter != null)
        {
            adapter.registerAdapterDataObserver(dataObserver);
        }
    }

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The visibility is refreshed at once, so the empty view matches the current adapter without
     * waiting for the next data change.
     */
    public void setmEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }
}
