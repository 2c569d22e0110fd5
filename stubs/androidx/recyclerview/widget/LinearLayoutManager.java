// Stand-in for AndroidX LinearLayoutManager: carries the orientation the RecyclerView stand-in lays its rows out in, and scrolls a row into view.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = LinearLayout.VERTICAL;

    private final int orientation;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // reverseLayout is ignored, unlike AndroidX.
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    /** Asks the scrolling parents to show the row at position, offset px below their top. */
    public void scrollToPositionWithOffset(int position, int offset) {
        // Without a child view at position nothing scrolls; AndroidX scrolls to any adapter
        // position.
        View row = recyclerView == null ? null : recyclerView.getChildAt(position);
        if (row != null) {
            row.requestRectangleOnScreen(new Rect(0, -offset, row.getWidth(), row.getHeight() - offset), true);
        }
    }
}
