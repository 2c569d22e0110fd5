/*
 * Reads and writes boolean flags in a private shared-preferences file.
 */
package app.util3;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstRunPrefs {
	public static boolean getPrefBoolean(Context context, String key) {
		SharedPreferences spf = context.getSharedPreferences(
				"FistRunConfig", Context.MODE_PRIVATE);
		// Absent keys read as true, so a flag reports a first run until false is written.
		return spf.getBoolean(key, true);
	}

	/**
	 * 写入布尔类型
	 */
	public static void putPrefBoolean(Context context, String key,
			boolean value) {
		SharedPreferences spf = context.getSharedPreferences(
				"FistRunConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}	
}
