// Stand-in for AndroidX LinearLayoutManager: the rows of the RecyclerView stand-in lie one under another; it brings a row into view.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        View row = recyclerView == null ? null : recyclerView.getChildAt(position);
        if (row != null) {
            row.requestRectangleOnScreen(new Rect(0, -offset, row.getWidth(), row.getHeight()), true);
        }
    }
}
