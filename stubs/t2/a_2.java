// Stand-in for AAChartCore's AAColor (minified): a colour as the chart's "rgba(r,g,b,a)" text.
package t2;

public class a_2 {

    public static String a(int red, int green, int blue, float alpha) {
        return "rgba(" + red + "," + green + "," + blue + "," + alpha + ")";
    }
}
