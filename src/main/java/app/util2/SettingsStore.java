/*
 * Reads and writes strings in one private SharedPreferences file named "PermissionCheck";
 * putString uses commit, which saves synchronously before returning.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
	/**
	 * A missing key returns an empty string, not null.
	 */
	public static String getString(Context mContext, String key) {
		SharedPreferences mrpre = mContext.getSharedPreferences("PermissionCheck", Context.MODE_PRIVATE);
		return mrpre.getString(key, "");
	}
	
	public static void putString(Context mContext, String key, String value) {
		SharedPreferences pref = mContext.getSharedPreferences("PermissionCheck", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString(key, value);
	    editor.commit();
	}
	
}
