// Stand-in for AAChartCore's AALinearGradientDirection (minified): the direction a gradient runs.
package t2;

public enum d_2 {
    ToBottom
}
