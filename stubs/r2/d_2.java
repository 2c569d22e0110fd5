// Stand-in for AAChartCore's AASeriesElement (minified): one line of the chart with its width, colour and values; the name and fill are not drawn.
package r2;

public class d_2 {

    private float lineWidth;
    private Object color;
    private Object[] data;

    public d_2 name(String name) {
        return this;
    }

    public d_2 lineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        return this;
    }

    public d_2 color(Object color) {
        this.color = color;
        return this;
    }

    public d_2 fillColor(Object fillColor) {
        return this;
    }

    public d_2 data(Object[] data) {
        this.data = data;
        return this;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public Object getColor() {
        return color;
    }

    public Object[] getData() {
        return data;
    }
}
