// Stand-in for NewbieGuide's HighlightOptions / HighLight.Shape (renamed): the shape drawn around a highlighted view.
package app.guidemodel;

public class HighlightOptions {

    public enum HighlightShape {
        /**
         * No ROUND_RECTANGLE here, unlike NewbieGuide.
         */
        CIRCLE, RECTANGLE, OVAL
    }
}
