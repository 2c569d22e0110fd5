// Stand-in for AAChartCore's AAGradientColor (minified): a linear gradient between two colours, as the chart options map.
package t2;

import java.util.HashMap;

public class b_2 {

    /**
     * The keys differ from the library's, whose map holds linearGradient coordinates and stops.
     */
    public static HashMap<String, Object> a(d_2 direction, String startColor, String endColor) {
        HashMap<String, Object> gradient = new HashMap<>();
        gradient.put("direction", direction.name());
        gradient.put("startColor", startColor);
        gradient.put("endColor", endColor);
        return gradient;
    }
}
