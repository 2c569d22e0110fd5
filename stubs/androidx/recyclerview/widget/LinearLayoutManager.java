// Stand-in for AndroidX LinearLayoutManager: the RecyclerView stand-in always stacks its rows vertically; this scrolls a row into view.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }

    /** Asks the scrolling parents to show the row at position, offset px below their top. */
    public void scrollToPositionWithOffset(int position, int offset) {
        View row = recyclerView == null ? null : recyclerView.getChildAt(position);
        if (row != null) {
            row.requestRectangleOnScreen(new Rect(0, -offset, row.getWidth(), row.getHeight() - offset), true);
        }
    }
}
