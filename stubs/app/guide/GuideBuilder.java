// Stand-in for NewbieGuide's Builder (renamed): shows its pages one after another over the activity, each dismissed by a tap, at most showCounts times per label unless always shown.
package app.guide;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.core.Controller;

import java.util.ArrayList;
import java.util.List;

import app.guidelistener.GuideListener;
import app.guidemodel.HighlightBuilder;

public class GuideBuilder implements Controller {

    private final Activity activity;
    private final List<HighlightBuilder> pages = new ArrayList<>();
    private String label;
    private int showCounts = 1;
    private GuideListener listener;
    private boolean alwaysShow;
    private FrameLayout overlay;
    private int page;

    private GuideBuilder(Activity activity) {
        this.activity = activity;
    }

    public static GuideBuilder newInstance(Activity activity) {
        return new GuideBuilder(activity);
    }

    public GuideBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public GuideBuilder setShowCounts(int showCounts) {
        this.showCounts = showCounts;
        return this;
    }

    public GuideBuilder alwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
        return this;
    }

    public GuideBuilder setListener(GuideListener listener) {
        this.listener = listener;
        return this;
    }

    public GuideBuilder addHighlight(HighlightBuilder highlight) {
        pages.add(highlight);
        return this;
    }

    public void show() {
        SharedPreferences prefs = activity.getSharedPreferences("NewbieGuide", Activity.MODE_PRIVATE);
        int shown = prefs.getInt(label, 0);
        if ((!alwaysShow && shown >= showCounts) || pages.isEmpty()) {
            return;
        }
        prefs.edit().putInt(label, shown + 1).apply();
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.argb(0xB0, 0, 0, 0));
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> showPage(page + 1));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showPage(0);
        if (listener != null) {
            listener.onShowed(this);
        }
    }

    private void showPage(int index) {
        if (index >= pages.size()) {
            remove();
            return;
        }
        page = index;
        overlay.removeAllViews();
        // Only the page's layout is shown; the view and shape it was given are never drawn, while
        // NewbieGuide highlights that view.
        View content = LayoutInflater.from(activity).inflate(pages.get(index).getLayoutId(), overlay, false);
        overlay.addView(content);
    }

    @Override
    public void remove() {
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            if (listener != null) {
                listener.onRemoved(this);
            }
        }
    }
}
