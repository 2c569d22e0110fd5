package app.callpopup;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the calling screens: plain values by key and the day's call counter.
 */
public class CallRecordStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("CallRecord", Context.MODE_PRIVATE);
    }

    public static long getLongPref(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void setLongPref(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void setStringPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getCallCount(Context context) {
        return prefs(context).getInt("CallCount", 0);
    }
}
