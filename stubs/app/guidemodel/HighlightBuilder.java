// Stand-in for NewbieGuide's GuidePage (renamed): one guide page, the view it points at and the layout it shows.
package app.guidemodel;

import android.view.View;

public class HighlightBuilder {

    View view;
    HighlightOptions.HighlightShape shape;
    int layoutId;

    public static HighlightBuilder newBuilder() {
        return new HighlightBuilder();
    }

    /**
     * The options argument is never read in this stub.
     */
    public HighlightBuilder setHighlight(View view, HighlightOptions.HighlightShape shape, HighlightOptions options) {
        this.view = view;
        this.shape = shape;
        return this;
    }

    public HighlightBuilder setLayout(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public int getLayoutId() {
        return layoutId;
    }
}
