// Stand-in for AAChartCore's AAChartModel (minified): the series to draw and their marker size; titles, axis and background styling are not drawn.
package r2;

import java.util.HashMap;

public class a_2 {

    private float markerRadius;
    private d_2[] series;

    /**
     * Like the other setters here except e and h, this one ignores its argument and only returns
     * this, whereas AAChartCore's AAChartModel keeps each option for the chart.
     */
    public a_2 d(String chartType) {
        return this;
    }

    public a_2 j(String title) {
        return this;
    }

    public a_2 i(String subtitle) {
        return this;
    }

    public a_2 c(String[] categories) {
        return this;
    }

    public a_2 m(String yAxisTitle) {
        return this;
    }

    public a_2 e(float markerRadius) {
        this.markerRadius = markerRadius;
        return this;
    }

    public a_2 g(String markerSymbolStyle) {
        return this;
    }

    public a_2 f(String markerSymbol) {
        return this;
    }

    public a_2 l(float offset) {
        return this;
    }

    public a_2 k(float offset) {
        return this;
    }

    public a_2 a(String backgroundColor) {
        return this;
    }

    public a_2 b(HashMap<String, Object> backgroundGradient) {
        return this;
    }

    public a_2 h(d_2[] series) {
        this.series = series;
        return this;
    }

    public float getMarkerRadius() {
        return markerRadius;
    }

    public d_2[] getSeries() {
        return series;
    }
}
