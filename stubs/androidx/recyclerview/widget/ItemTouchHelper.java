// Stand-in for AndroidX ItemTouchHelper: dragging a row of the RecyclerView stand-in over its neighbours asks the callback to move it.
package androidx.recyclerview.widget;

import android.view.MotionEvent;

public class ItemTouchHelper {

    public static final int UP = 1;
    public static final int DOWN = 1 << 1;

    public abstract static class Callback {

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        /** Drag directions from bit 16 up, swipe directions below. */
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            // AndroidX also puts swipe flags at bit 8 and both kinds in the low byte.
            return (dragFlags << 16) | swipeFlags;
        }
    }

    private final Callback callback;
    private RecyclerView.ViewHolder dragged;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.touchHelper = this;
    }

    /** Picks the row under the finger; while it moves over another row in an allowed direction, asks the callback to move it there. */
    boolean onTouch(RecyclerView recyclerView, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Dragging starts on touch down here, not after a long press as in AndroidX, and
                // onSwiped is never called.
                dragged = recyclerView.holderAt(event.getY());
                return false;
            case MotionEvent.ACTION_MOVE:
                RecyclerView.ViewHolder target = recyclerView.holderAt(event.getY());
                if (dragged == null || target == null || target == dragged) {
                    return false;
                }
                int drag = callback.getMovementFlags(recyclerView, dragged) >> 16;
                int from = dragged.getAdapterPosition();
                int to = target.getAdapterPosition();
                if ((to < from && (drag & UP) != 0) || (to > from && (drag & DOWN) != 0)) {
                    callback.onMove(recyclerView, dragged, target);
                }
                return true;
            default:
                dragged = null;
                return false;
        }
    }
}
