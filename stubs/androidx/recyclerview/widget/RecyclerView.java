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

        private final java.util.List<AdapterDataObserver> observers = new java.util.ArrayList<>();

        /**
         * Null and duplicate observers are accepted here, and unregistering one that was never
         * added does nothing; AndroidX throws in each of these cases.
         */
        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver observer : new java.util.ArrayList<>(observers)) {
                observer.onChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            for (AdapterDataObserver observer : new java.util.ArrayList<>(observers)) {
                observer.onItemRangeChanged(position, 1);
            }
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (AdapterDataObserver observer : new java.util.ArrayList<>(observers)) {
                observer.onItemRangeMoved(fromPosition, toPosition, 1);
            }
        }

        public final void notifyItemRemoved(int position) {
            for (AdapterDataObserver observer : new java.util.ArrayList<>(observers)) {
                observer.onItemRangeRemoved(position, 1);
            }
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (AdapterDataObserver observer : new java.util.ArrayList<>(observers)) {
                observer.onItemRangeChanged(positionStart, itemCount);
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
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(rowsObserver);
        }
        this.adapter = adapter;
        // A null adapter throws NullPointerException here, while AndroidX takes null to clear the
        // list.
        adapter.registerAdapterDataObserver(rowsObserver);
        bindRows();
    }

    private void bindRows() {
        removeAllViews();
        holders.clear();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The view type is always 0 because this Adapter has no getItemViewType; AndroidX
            // passes that method's value for the position.
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;
    }

    private Adapter adapter;
    private LayoutManager layoutManager;
    final java.util.List<ViewHolder> holders = new java.util.ArrayList<>();
    ItemTouchHelper touchHelper;

    // rebuilds the rows when the adapter reports a change; binds one row again, or moves it
    private final AdapterDataObserver rowsObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            bindRows();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onItemRangeChanged(int positionStart, int itemCount) {
            for (int i = positionStart; i < positionStart + itemCount && i >= 0 && i < holders.size(); i++) {
                adapter.onBindViewHolder(holders.get(i), i);
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            ViewHolder holder = holders.remove(fromPosition);
            holders.add(toPosition, holder);
            removeView(holder.itemView);
            addView(holder.itemView, toPosition);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            for (int i = 0; i < itemCount; i++) {
                removeView(holders.remove(positionStart).itemView);
            }
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        // A null manager throws here, and a manager already set on another list is taken over
        // silently, while AndroidX throws IllegalArgumentException for it.
        layout.recyclerView = this;
        layoutManager = layout;
        if (layout instanceof LinearLayoutManager) {
            setOrientation(((LinearLayoutManager) layout).getOrientation());
        }
    }

    /** The layouts name no manager, so a list without one stacks rows as a LinearLayoutManager does. */
    public LayoutManager getLayoutManager() {
        if (layoutManager == null) {
            setLayoutManager(new LinearLayoutManager(getContext()));
        }
        return layoutManager;
    }

    // rows are all laid out at once in this list; scrolling belongs to an enclosing ScrollView
    public void scrollToPosition(int position) {
    }

    /** Every row stays made (there is no recycling), so there is no cache to size. */
    public void setItemViewCacheSize(int size) {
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

    /** This list never scrolls itself (an enclosing ScrollView does), so it is always idle (0). */
    public int getScrollState() {
        return 0;
    }
}
