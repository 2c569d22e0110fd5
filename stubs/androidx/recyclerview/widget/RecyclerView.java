// Stand-in for AndroidX RecyclerView: a vertical list that makes and binds one row view per adapter item (no recycling).
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {

    public abstract static class Adapter<VH extends ViewHolder> {

        public abstract VH onCreateViewHolder(android.view.ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        RecyclerView recyclerView;

        /** Makes and binds the rows again. */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.setAdapter(this);
            }
        }

        /** Binds the row at position again. */
        @SuppressWarnings("unchecked")
        public final void notifyItemChanged(int position) {
            if (recyclerView != null && position >= 0 && position < recyclerView.holders.size()) {
                onBindViewHolder((VH) recyclerView.holders.get(position), position);
            }
        }

        /** Moves the row at fromPosition to toPosition. */
        public final void notifyItemMoved(int fromPosition, int toPosition) {
            if (recyclerView != null) {
                ViewHolder holder = recyclerView.holders.remove(fromPosition);
                recyclerView.holders.add(toPosition, holder);
                recyclerView.removeView(holder.itemView);
                recyclerView.addView(holder.itemView, toPosition);
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The row's place in its list, or -1 when it is in none. */
        public final int getAdapterPosition() {
            return itemView.getParent() instanceof RecyclerView ? ((RecyclerView) itemView.getParent()).holders.indexOf(this) : -1;
        }
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public <VH extends ViewHolder> void setAdapter(Adapter<VH> adapter) {
        adapter.recyclerView = this;
        removeAllViews();
        this.adapter = adapter;
        holders.clear();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            VH holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;
    }

    private LayoutManager layoutManager;

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
        this.layoutManager = layoutManager;
    }

    /** The layouts name no manager, so a list without one stacks rows as a LinearLayoutManager does. */
    public LayoutManager getLayoutManager() {
        if (layoutManager == null) {
            setLayoutManager(new LinearLayoutManager(getContext()));
        }
        return layoutManager;
    }

    /** Every row stays made (there is no recycling), so there is no cache to size. */
    public void setItemViewCacheSize(int size) {
    }

    private Adapter<?> adapter;
    final java.util.List<ViewHolder> holders = new java.util.ArrayList<>();
    ItemTouchHelper touchHelper;

    public Adapter getAdapter() {
        return adapter;
    }

    /** The row under y, counting the rows' heights in their present order (a move shows before the next layout). */
    ViewHolder holderAt(float y) {
        int top = 0;
        for (ViewHolder holder : holders) {
            int bottom = top + holder.itemView.getHeight();
            if (y >= top && y < bottom) {
                return holder;
            }
            top = bottom;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
        return touchHelper != null && touchHelper.onTouch(this, event);
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        return touchHelper != null && touchHelper.onTouch(this, event);
    }
}
