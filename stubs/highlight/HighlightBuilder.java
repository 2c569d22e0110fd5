// Stand-in for NewbieGuide's GuidePage (renamed): one guide page, the view it points at and the layout it shows.
package highlight;

import android.view.View;

public class HighlightBuilder {

    View view;
    HighlightOptions.HighlightShape shape;
    int layoutId;

    public static HighlightBuilder newInstance() {
        return new HighlightBuilder();
    }

    public HighlightBuilder addHighlight(View view, HighlightOptions.HighlightShape shape, HighlightOptions options) {
        this.view = view;
        this.shape = shape;
        return this;
    }

    public HighlightBuilder setLayoutRes(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public int getLayoutId() {
        return layoutId;
    }
}
