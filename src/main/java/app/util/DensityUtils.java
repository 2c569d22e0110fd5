package app.util;

import android.content.res.Resources;

/**
 * Desc:dp转换为px
 */
public class DensityUtils {
	/** 根据手机的分辨率从 dp 的单位 转成为 px(像素) */
	public static int dpToPx(int dp) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, so 3 dp at density 1.5 gives 5 px.
		return (int) (dp * density + 0.5f);
	}
}
