/*
 * Wraps an Android PopupWindow bound to an anchor view, so each subclass only has to build its
 * content. The constructor creates the window, adds a touch interceptor that closes it on outside
 * touches, and calls the initView hook. Subclasses override initView to inflate a layout, call
 * setContentView, and optionally call setBackground. Every show method first runs
 * applyWindowSettings to size the window, then sets an animation and places the window, either as
 * a drop-down under the anchor or centred horizontally above or below it.
 */
package app.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.jalnevio.se.R;

public class BasePopup {
    private Drawable backgroundDrawable = null;
    private View contentView;
    protected final View anchor;
    private final PopupWindow popupWindow;
    private final WindowManager windowManager;

    public BasePopup(View anchor) {
        this.anchor = anchor;
        this.popupWindow = new PopupWindow(anchor.getContext());

        // Outside touches reach this listener because applyWindowSettings makes the window
        // outside-touchable. Returning true after dismissing consumes the event so it goes no
        // further.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }

                return false;
            }
        });

        windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Runs before any subclass field initializer or constructor body. Overrides must therefore
        // not use fields the subclass constructor assigns, except inside listeners that read them
        // later.
        initView();
    }

    /**
     * Hook that every subclass must override; the base version throws, so constructing a plain
     * BasePopup fails.
     */
    protected void initView() {
        throw new NullPointerException();
    }

    /**
     * Called at the start of every show, so setBackground must come before showing. Without a
     * background the window spans the full width and gets an empty BitmapDrawable; with one it
     * wraps its content in both directions.
     */
    private void applyWindowSettings() {
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        onPrepareShow();


        if (backgroundDrawable == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            popupWindow.setBackgroundDrawable(backgroundDrawable);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        }

        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(this.contentView);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    protected void onPrepareShow() {
    }

    public void setBackground(Drawable background) {
        this.backgroundDrawable = background;
    }

    /**
     * Also hands the view to the window at once; applyWindowSettings sets it again at show time
     * and throws if it is still null.
     */
    public void setContentView(View contentView) {
        this.contentView = contentView;
        popupWindow.setContentView(contentView);
    }

    public void show() {
        showAsDropDown(0, 0);
    }

    public void showAsDropDown(int xOffset, int yOffset) {
        applyWindowSettings();
        popupWindow.setAnimationStyle(R.style.PopDownMenu);
        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
    }

    public void showAtLocation() {
        showAtLocationOffset(0, 0);
    }

    public void showAtLocationOffset(final int xOffset, final int yOffset) {
        applyWindowSettings();
        popupWindow.setAnimationStyle(R.style.GrowFromBottom);

        final int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        final Rect achorRect = new Rect(location[0], location[1], location[0]
                + anchor.getWidth(), location[1] + anchor.getHeight());

        contentView.measure(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        final int rootWidth = contentView.getMeasuredWidth();
        final int rootHeight = contentView.getMeasuredHeight();

        int xPos = (windowManager.getDefaultDisplay().getWidth() - rootWidth) / 2;
        xPos += xOffset;
        // Placement defaults to above the anchor. Example: a 1080-pixel-wide display with 600x400
        // content and the anchor top at 1500 gives x = 240 and y = 1100 before offsets. An anchor
        // top of 300 is less than 400, so the popup moves below the anchor and the animation set
        // earlier is replaced.
        int yPos = achorRect.top - rootHeight;
        yPos += yOffset;

        // 如果在anchor的下方显示
        if (rootHeight > achorRect.top) {
            yPos = achorRect.bottom;
            yPos += yOffset;
            popupWindow.setAnimationStyle(R.style.GrowFromTop);
        }

        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
}
