// Stand-in for AAChartCore's AAChartView: draws each series of the model as a line over its values, scaled to the largest value.
package com.jalnevio.se.AAChartCoreLib.AAChartConfiger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import r2.a_2;
import r2.d_2;

public class AAChartView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private a_2 model;

    public AAChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws the chart of this model (replacing the one shown). */
    public void b(a_2 model) {
        this.model = model;
        invalidate();
    }

    /**
     * Each series is drawn as a line with dots whatever the chart type, with no axes, labels or
     * legend; the real AAChartView renders the model with Highcharts in a WebView.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (model == null || model.getSeries() == null) {
            return;
        }
        double max = 1;
        for (d_2 series : model.getSeries()) {
            for (Object value : series.getData() == null ? new Object[0] : series.getData()) {
                max = Math.max(max, ((Number) value).doubleValue());
            }
        }
        float radius = model.getMarkerRadius();
        float width = getWidth() - 2 * radius;
        float height = getHeight() - 2 * radius;
        for (d_2 series : model.getSeries()) {
            Object[] data = series.getData();
            if (data == null || data.length == 0) {
                continue;
            }
            paint.setColor(parseColor(String.valueOf(series.getColor())));
            paint.setStrokeWidth(series.getLineWidth());
            float step = data.length > 1 ? width / (data.length - 1) : 0;
            float lastX = 0, lastY = 0;
            for (int i = 0; i < data.length; i++) {
                float x = radius + i * step;
                float y = radius + height - (float) (((Number) data[i]).doubleValue() / max * height);
                if (i > 0) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                canvas.drawCircle(x, y, radius, paint);
                lastX = x;
                lastY = y;
            }
        }
    }

    /** "rgba(r,g,b,a)" to a colour int. */
    private static int parseColor(String rgba) {
        String[] parts = rgba.substring(rgba.indexOf('(') + 1, rgba.indexOf(')')).split(",");
        return Color.argb(Math.round(Float.parseFloat(parts[3].trim()) * 255), Integer.parseInt(parts[0].trim()),
                Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
    }
}
